/*
 * Asks for a URL and a delete-existing flag, and on Done passes them to
 * NVPrivateUserMenu.importMenu together with the private user menu peer and this controller. Any
 * other action closes the dialog. On a successful import, NI_onImportPrivateMenuFinished closes
 * the dialog and shows a confirmation. After that message is dismissed, it asks the user to
 * complete credentials and opens a credential picker if CredentialManager reports invalid ones. A
 * failed import leaves the dialog open.
 */
package com.obvavia.longrange.privatemenu;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvavia.AppResourceManager;
import com.obvavia.EventInfo;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.longrange.CredentialManager;
import com.obvavia.longrange.NVPrivateUserMenu;
import com.obvavia.longrange.R;
import com.obvavia.ui.CommonDialog;
import com.obvavia.ui.Toolbar;

public class ImportMenuViewController extends DialogViewController
{
	public ImportMenuViewController(long pPrivateUserMenuObjPeer)
	{
		// The peer is kept only so that it can be passed unchanged to importMenu.
		mPrivateUserMenuObjPeer = pPrivateUserMenuObjPeer;
	}

	@Override
	protected int onGetTitleResId()
	{
		return R.string.main_privatemenueditor_import_title;
	}

	@Override
	protected boolean onEnableAdvancedOptionsEditing()
	{
		return false;
	}
	
	@Override
	protected View onGetContentView(LayoutInflater pLayoutInflater)
	{
		LinearLayout lLayout = new LinearLayout(this.getContext());
		lLayout.setOrientation(LinearLayout.VERTICAL);
		{
			TextView lTextView = new TextView(this.getContext());
			lTextView.setText(R.string.main_privatemenueditor_import_url_label);
			lLayout.addView(lTextView);
			
			mUrlEdit = new EditText(this.getContext());
			mUrlEdit.setSingleLine();
			mUrlEdit.setText("http://");
			mUrlEdit.setSelection(7);
			lLayout.addView(mUrlEdit);
			
			lTextView = new TextView(this.getContext());
			lTextView.setText(AppResourceManager.getString(R.string.main_privatemenueditor_import_deleteexisting_label));
			lLayout.addView(lTextView);
			
			mDeleteExistingCheckBox = new CheckBox(this.getContext());
			lLayout.addView(mDeleteExistingCheckBox);
		}
		
		ScrollView lSV = new ScrollView(this.getContext());
		lSV.addView(lLayout);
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
			// The dialog is not closed here; in the code shown it closes on Done only through a
			// successful NI_onImportPrivateMenuFinished.
			NVPrivateUserMenu.importMenu(this, mPrivateUserMenuObjPeer, mUrlEdit.getText().toString(), mDeleteExistingCheckBox.isChecked());
		}
		else
		{
			// Cancel and any unknown action id close the dialog, and super.onAction is not called.
			this.popViewController();
		}
	}
	
	protected void NI_onImportPrivateMenuFinished(boolean pSuccess)
	{
		// On failure nothing happens, so the dialog stays open with its fields as entered.
		if(pSuccess)
		{
			this.popViewController();

			CommonDialog.askOK(this.getContext(), R.string.main_privatemenueditor_message_importsuccess, new CommonDialog.OnDismissListener() {
				@Override
				public void onDismiss(CommonDialog pDialog, EventInfo pEventInfo, CommonDialog.ButtonItem pBI)
				{
					// The manager is created only after the success message is dismissed. It is
					// disposed at the end of this callback whether or not invalid credentials were
					// found.
					CredentialManager lCredentialManager = new CredentialManager();
					if(lCredentialManager.hasAnyInvalidCredentials() == true)
					{
						CommonDialog.askOK(ImportMenuViewController.this.getContext(), 
								R.string.main_privatemenueditor_message_import_completecredentials, 
								new CommonDialog.OnDismissListener()
						{
							@Override
							public void onDismiss(CommonDialog pDialog, EventInfo pEventInfo, CommonDialog.ButtonItem pBI)
							{
								// The picker opens for IBMI credentials with the selectable style
								// turned off.
								CredentialPickingViewController lCPVC = new CredentialPickingViewController(CredentialManager.CredentialType.CREDENTIAL_TYPE_IBMI, null, null); 
				        		lCPVC.enableStyle(CredentialPickingViewController.STYLE_SELECTABLE, false);
				        		lCPVC.showViewControllerAsDialog();
							}
						});
					}
					lCredentialManager.dispose();
				}
			});
		}
	}
	
	
	/*
	 * Constants
	 */
	private final int ACTION_DONE = 1;
	private final int ACTION_CANCEL = 2;
	/* End of Constants */
	
	
	/*
	 * Data Members
	 */
	private long mPrivateUserMenuObjPeer;
	
	private EditText mUrlEdit; 
	private CheckBox mDeleteExistingCheckBox;
	/* End of Data Members */
}
