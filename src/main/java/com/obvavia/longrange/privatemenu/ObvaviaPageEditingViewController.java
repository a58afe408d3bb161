/*
 * Edits an OBVAVIA web page menu item on an options tab and a URL tab, and on Done writes eleven
 * values to a native menu object. onGetContentView inflates the layout into mContent and calls
 * modelViewAdapter(true), which builds the tabs, wires the focus and SSL listeners, and fills the
 * fields from mParams. Done calls modelViewAdapter(false) before popping. With null mParams, a new
 * native page is created and held in mNewMenuCppObjRef; Done inserts it into mMenuPeer, and
 * onDestroyView disposes it. The SSL box keeps the port hint at 443 or 80.
 */
package com.obvavia.longrange.privatemenu;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;

import com.obvavia.AppResourceManager;
import com.obvavia.Application;
import com.obvavia.CppObjectReference;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.longrange.NVPrivateUserMenu;
import com.obvavia.longrange.R;
import com.obvavia.ui.Toolbar;

/**
 * Dialog editing a OBVAVIA web page menu item: title, keep-open flag, host, port, SSL, URL and the
 * name, system, partition and language fields, with the same new-or-update rule as the folder
 * editor.
 */
public class ObvaviaPageEditingViewController extends DialogViewController
{
	/**
	 * With a null pParams, mMenuPeer is the menu that receives the new page; otherwise it is the
	 * item whose parameters are overwritten in place.
	 */
	public ObvaviaPageEditingViewController(long pMenuObjPeer, Object[] pParams)
	{
		mMenuPeer = pMenuObjPeer;
		mParams = pParams;
	}

	@Override
	protected int onGetTitleResId()
	{
		return R.string.main_menuitemeditor_obvavia_webpage_section_title;
	}

	@Override
	protected boolean onEnableAdvancedOptionsEditing()
	{
		return true;
	}
	
	@Override
	protected View onGetContentView(LayoutInflater pLayoutInflater)
	{
		// mContent must be set before modelViewAdapter runs, because every field is looked up
		// inside it.
		mContent = (LinearLayout)pLayoutInflater.inflate(R.layout.private_menu_edit_obvavia_page, null);
		modelViewAdapter(true);
		
		ScrollView lSV = new ScrollView(this.getContext());
		lSV.addView(mContent);
		
		return lSV;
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
			// The values are saved before the controller is popped; Cancel pops without saving.
			modelViewAdapter(false);

			this.popViewController();
		}
		else if(pActionId == ACTION_CANCEL)
		{
			this.popViewController();
		}

		super.onAction(pActionId);
	}

	
	/*
	 * Private Methods
	 */
	private void modelViewAdapter(boolean pModel2View)
	{
		// Both directions look up the same ten widgets; only the fill direction builds the tabs
		// and attaches the listeners.
		EditText lTitleEdit = (EditText)mContent.findViewById(R.id.private_menu_edit_obvavia_page_title);
		CheckBox lKeepOpenBox = (CheckBox)mContent.findViewById(R.id.private_menu_edit_obvavia_page_keepopen);
		{
			EditText lHostEdit = (EditText)mContent.findViewById(R.id.private_menu_edit_obvavia_page_host);
			EditText lPortEdit = (EditText)mContent.findViewById(R.id.private_menu_edit_obvavia_page_port);
			CheckBox lUseSslBox = (CheckBox)mContent.findViewById(R.id.private_menu_edit_obvavia_page_usessl);
			EditText lUrlEdit = (EditText)mContent.findViewById(R.id.private_menu_edit_obvavia_page_url);

			EditText lNameEdit = (EditText)mContent.findViewById(R.id.private_menu_edit_obvavia_page_name);
			EditText lSystemEdit = (EditText)mContent.findViewById(R.id.private_menu_edit_obvavia_page_system);
			EditText lPartitionEdit = (EditText)mContent.findViewById(R.id.private_menu_edit_obvavia_page_partition);
			EditText lLanguageEdit = (EditText)mContent.findViewById(R.id.private_menu_edit_obvavia_page_language);

			if(pModel2View)
			{
				TabHost lTabHost = (TabHost)mContent.findViewById(R.id.private_menu_edit_obvavia_page_tabhost);
				// setup() must run before addTab, because this TabHost is found in an inflated
				// layout rather than hosted by a TabActivity.
				lTabHost.setup();
				lTabHost.setCurrentTab(0);

				// Each tab shows an existing child view of the layout by id, so no views are
				// created here.
				TabHost.TabSpec lSS = lTabHost.newTabSpec("tag1");
				lSS.setContent(R.id.private_menu_edit_obvavia_page_tab1_options).setIndicator(AppResourceManager.getString(R.string.main_menuitemeditor_website_tab_options_title));
				lTabHost.addTab(lSS);

				lSS = lTabHost.newTabSpec("tag2");
				lSS.setContent(R.id.private_menu_edit_obvavia_page_tab2_url).setIndicator(AppResourceManager.getString(R.string.main_menuitemeditor_website_tab_url_title));
				lTabHost.addTab(lSS);

				// Once attached, the tab host stops listening to touch mode changes
				if(Application.getOSVersion() >= Build.VERSION_CODES.HONEYCOMB_MR1)
				{
					// addOnAttachStateChangeListener exists only from this API level on; on older
					// systems the tab host keeps its touch mode listener.
					lTabHost.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
					{
						@Override
						public void onViewAttachedToWindow(View pView)
						{
							lTabHost.getViewTreeObserver().removeOnTouchModeChangeListener(lTabHost);
						}

						@Override
						public void onViewDetachedFromWindow(View pView)
						{
						}
					});
				}

				lTitleEdit.requestFocus();
				// Returning false after taking focus lets the EditText still handle the touch
				// itself.
				lTitleEdit.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View pView, MotionEvent pEvent)
					{
						lTitleEdit.requestFocusFromTouch();
						return false;
					}
				});

				// The listener is attached before the fill below, so setting the SSL box from
				// mParams[5] also refreshes the port hint whenever that changes the box's state.
				lUseSslBox.setOnCheckedChangeListener(mListener);

				// The menu object might null, if we are adding one item
				if(mParams == null)
				{
					long lCppObjPeer = NVPrivateUserMenu.createNewObvaviaPage();

					// Keep this CPP pointer
					mNewMenuCppObjRef = new CppObjectReference(lCppObjPeer, false);

					// Get the parameters
					mParams = NVPrivateUserMenu.getMenuParams(lCppObjPeer);
				}

				// mParams - 0:identifier, 1:Title, 2:KeepOpen, 3:Host, 4:Port, 5:UseSSL, 6:URL, 7:Name, 8:System, 9:Partition, 10:Language
				if(mParams != null && mParams.length == 11)
				{
					// This runs only for an 11-element array; any other shape leaves every field
					// as the layout defines it and the identifier unchanged.
					mAdvancedOptions.setIdentifier((String)mParams[0]);

					lTitleEdit.setText((String)mParams[1]);

					// Elements 2 and 5 must be non-null Booleans and element 4 a non-null Integer,
					// because each is cast and unboxed.
					lKeepOpenBox.setChecked((Boolean)mParams[2]);
					lHostEdit.setText((String)mParams[3]);

					Integer lPort = (Integer)mParams[4];
					// Example: port 8080 shows "8080", while port 0 leaves the field empty so that
					// only the hint shows.
					if(lPort > 0)
					{
						lPortEdit.setText(lPort.toString());
					}
					else
					{
						// No port given: show the default port only as a hint
						lPortEdit.setHint(lUseSslBox.isChecked()?"443":"80");
					}
					lUseSslBox.setChecked((Boolean)mParams[5]);
					lUrlEdit.setText((String)mParams[6]);
					lNameEdit.setText((String)mParams[7]);
					lSystemEdit.setText((String)mParams[8]);
					lPartitionEdit.setText((String)mParams[9]);
					lLanguageEdit.setText((String)mParams[10]);
				}
			}
			else
			{
				// Port
				Integer lPort = Integer.valueOf(0);
				try
				{
					// Empty or non-numeric text makes Integer.valueOf throw NumberFormatException,
					// which is swallowed so the port stays 0. For example, "" and "abc" both store
					// 0, and "8443" stores 8443.
					lPort = Integer.valueOf(lPortEdit.getText().toString());
					if(lPort == null)
					{
						lPort = Integer.valueOf(0);
					}
				}
				catch (Exception e)
				{}

				// The eleven slots follow the same order in which the fill branch reads them.
				Object lParams[] = new Object[11];
				lParams[0] = mAdvancedOptions.getIdentifier();
				lParams[1] = lTitleEdit.getText().toString();
				lParams[2] = lKeepOpenBox.isChecked();
				lParams[3] = lHostEdit.getText().toString();
				lParams[4] = lPort;
				lParams[5] = lUseSslBox.isChecked();
				lParams[6] = lUrlEdit.getText().toString();
				lParams[7] = lNameEdit.getText().toString();
				lParams[8] = lSystemEdit.getText().toString();
				lParams[9] = lPartitionEdit.getText().toString();
				lParams[10] = lLanguageEdit.getText().toString();

				// A non-null reference means the page was created in this dialog. Its parameters
				// are set first, and then it is inserted into mMenuPeer; both calls use the same
				// native pointer.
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
	}
	
	/**
	 * Only the hint changes, so a port the user has typed is left as it is.
	 */
	private class InternalListener implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton pButtonView, boolean pIsChecked)
		{
			EditText lPortEdit = (EditText)mContent.findViewById(R.id.private_menu_edit_obvavia_page_port);
			
			// Default port hint follows the SSL setting
			lPortEdit.setHint(pIsChecked?"443":"80");
		}
	}
	/* End of Private Methods - private_menu_edit_obvavia_page.xml */
	
	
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
	private Object[] mParams;
	private LinearLayout mContent;
	private CppObjectReference mNewMenuCppObjRef; // Released in onDestroyView.
	
	/**
	 * A single instance is attached to the SSL box on each fill.
	 */
	private InternalListener mListener = new InternalListener();
	/* End of Data Members */
}
