/*
 * Shows a folder title editor whose Done button writes the title and the advanced-options
 * identifier back to a native menu object. onGetContentView inflates the layout into mContent and
 * fills it through modelViewAdapter(true). Done runs modelViewAdapter(false) before popping the
 * controller. When no parameters were passed, the first fill creates a native folder and tracks it
 * in mNewMenuCppObjRef; Done inserts it into mMenuPeer, and onDestroyView disposes the reference.
 */
package com.obvavia.longrange.privatemenu;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.obvavia.CppObjectReference;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.longrange.NVPrivateUserMenu;
import com.obvavia.longrange.R;
import com.obvavia.ui.Toolbar;

public class FolderEditingViewController extends DialogViewController
{
	/**
	 * A null pParams means a new folder is added to the menu mMenuPeer; otherwise mParams holds
	 * {identifier, title} and mMenuPeer is the item updated in place.
	 */
	public FolderEditingViewController(long pMenuObjPeer, Object[] pParams)
	{
		mMenuPeer = pMenuObjPeer;
		mParams = pParams;
	}

	@Override
	protected int onGetTitleResId()
	{
		return R.string.main_menuitemeditor_editfolder_title;
	}

	@Override
	protected boolean onEnableAdvancedOptionsEditing()
	{
		return true;
	}
	
	@Override
	protected View onGetContentView(LayoutInflater pLayoutInflater)
	{
		mContent = (LinearLayout)pLayoutInflater.inflate(R.layout.private_menu_edit_folder, null);
		// mContent must be assigned before this call, because modelViewAdapter looks up the title
		// field inside it.
		modelViewAdapter(true);
		
		ScrollView lSV = new ScrollView(this.getContext());
		lSV.addView(mContent);
		return lSV;
	}

	@Override
	protected Toolbar.ButtonItem[] onGetToolbarItems()
	{
		return new Toolbar.ButtonItem[] {
				new Toolbar.ButtonItem(ACTION_DONE, R.string.main_cmd_done, 0, HorizontalAlignment.LEFT),
				new Toolbar.ButtonItem(ACTION_CANCEL, R.string.main_cmd_cancel, 0, HorizontalAlignment.LEFT)};
	}

	@Override
	protected void onAction(int pActionId)
	{
		if(pActionId == ACTION_DONE)
		{
			// The fields are read back before the controller is popped; Cancel pops without
			// saving.
			modelViewAdapter(false);

			this.popViewController();
		}
		else if(pActionId == ACTION_CANCEL)
		{
			this.popViewController();
		}

		super.onAction(pActionId);
	}
	
	@Override
	protected void onDestroyView()
	{
		// Release the newly created menu object
		if(mNewMenuCppObjRef != null)
		{
			mNewMenuCppObjRef.dispose();
		}
		
		super.onDestroyView();
	}

	
	/*
	 * Private Methods
	 */
	private void modelViewAdapter(boolean pModel2View)
	{
		EditText lTitleEdit = (EditText)mContent.findViewById(R.id.private_memu_edit_folder_title);

		if(pModel2View)
		{
			// The menu object might be null, if we are adding a new item
			if(mParams == null)
			{
				// The native folder lives only in mNewMenuCppObjRef until Done puts it into the
				// menu.
				long lCppObjPeer = NVPrivateUserMenu.createNewFolder();

				// Keep this CPP pointer
				mNewMenuCppObjRef = new CppObjectReference(lCppObjPeer, false);

				// Get the parameters
				mParams = NVPrivateUserMenu.getMenuParams(lCppObjPeer);
			}

			String lTitle = "";
			// Any array other than a two-element one leaves the title empty and the identifier
			// unchanged.
			if(mParams != null && mParams.length == 2)
			{
				mAdvancedOptions.setIdentifier((String)mParams[0]);

				lTitle = (String)mParams[1];
			}
			
			lTitleEdit.setText(lTitle);
		}
		else
		{
			Object lParams[] = new Object[2];
			lParams[0] = mAdvancedOptions.getIdentifier();
			lParams[1] = lTitleEdit.getText().toString();

			// A non-null reference means this is an add: the fields are set on the new folder
			// first, and then it is inserted into mMenuPeer.
			if(mNewMenuCppObjRef != null)
			{
				NVPrivateUserMenu.setMenuParams(mNewMenuCppObjRef.getCppObject(), lParams);

				NVPrivateUserMenu.putItemInMenu(mMenuPeer, mNewMenuCppObjRef.getCppObject());
			}
			else // The menu object is passed existed, will be in-place update
			{
				NVPrivateUserMenu.setMenuParams(mMenuPeer, lParams);
			}
		}
	}
	/* End of Private Methods - private_menu_edit_folder.xml */


	/*
	 * Constants
	 */
	private final int ACTION_DONE = 1;
	private final int ACTION_CANCEL = 2;
	/* End of Constants */
	
	
	/*
	 * Data Members
	 */
	private long mMenuPeer;
	private Object mParams[];
	private LinearLayout mContent;
	private CppObjectReference mNewMenuCppObjRef;
	/* End of Data Members */
}
