/*
 * A dialog that edits one credential held as a native peer handle. The caller first calls either
 * setCredentialPeer, for an existing credential, or setNewCredential, for a new one, and then
 * shows the dialog. onGetContentView builds the form and copies the peer's fields into it. Done
 * copies the form back into the peer, stores the peer in the manager and saves it; Cancel only
 * closes the dialog. For an existing IBMI credential, changing the profile or host list clears the
 * password once and asks for it to be entered again. onDestroyView releases the reference held for
 * a newly created peer.
 */
package com.obvavia.longrange.privatemenu;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.obvavia.AppResourceManager;
import com.obvavia.Application;
import com.obvavia.CppObjectReference;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.longrange.CredentialManager;
import com.obvavia.longrange.CredentialManager.CredentialType;
import com.obvavia.longrange.NVCredential;
import com.obvavia.longrange.R;
import com.obvavia.ui.Toolbar;

public class CredentialEditingViewController extends DialogViewController {
	private final int ACTION_DONE = 1;
	private final int ACTION_CANCEL = 2;
	private String mCredentialKey;
	private long mCredentialPeer;
	private CredentialType mCredentialType = CredentialType.CREDENTIAL_TYPE_UNDEFINED;
	private CredentialManager mMgr;
	private CredentialEditingView mEditingView;
	/**
	 * Set only when setNewCredential creates a peer, so onDestroyView disposes only peers this
	 * controller created.
	 */
	private CppObjectReference mNewCredentialRef;
	private boolean mIsNew;
	private String[] mDefaultParams;
	private boolean mReEnterPsw;
	/**
	 * Makes the password clear at most once, whichever watcher fires first; it is also set when
	 * the dialog opens in re-enter mode.
	 */
	private boolean mPswHasBeenCleared;
	
	public CredentialEditingViewController(CredentialManager manager) {
		super();
		mMgr = manager;
	}

	@Override
	protected boolean onEnableAdvancedOptionsEditing() {
		return false;
	}
	public void setCredentialPeer(long peer){
		// A zero handle is ignored, which leaves any type and peer set earlier in place.
		if (peer == 0) return;
		// The type comes from the native credential, so an existing credential always opens with
		// its real type.
		mCredentialType = CredentialType.fromInt(NVCredential.getType(peer));
		mCredentialPeer = peer;
		mCredentialKey = NVCredential.getKey(mCredentialPeer);
		mIsNew = false;
	}
	public void setDefaultParams(String[] params){
		mDefaultParams = params;
	}
	public void enableReEnterPassword(boolean reEnter){
		mReEnterPsw = reEnter;
	}
	public void setNewCredential(CredentialType type){
		mIsNew = true;
		mCredentialType = type;
		//according credential's type, to create credential
		if (mCredentialType == CredentialType.CREDENTIAL_TYPE_IBMI){
			// Only IBMI creates a peer; for other types mCredentialPeer stays 0, so no form data
			// is copied and Done stores nothing.
			mCredentialPeer = NVCredential.createIBMICredential();
			mNewCredentialRef = new CppObjectReference(mCredentialPeer, false);
		}
	}
	public String getCredentialKey(){
		return mCredentialKey;
	}
	@Override
	protected void onAction(int actionId) {
		if (actionId == ACTION_DONE) {
			if (mCredentialPeer != 0){
				// Form values are written into the peer before it is handed to the manager, so the
				// stored credential includes the user's edits.
				modelViewAdapter(false);
				//refresh credential manager's cache
				mMgr.getAllCredentialsWithAllowedTypes(new CredentialManager.CredentialType[]{mCredentialType});
				// add or update this credential
				mMgr.putCredential(mCredentialPeer);
				if (mIsNew){
					// A new credential's key is read only after putCredential; CredentialEditText
					// reads it through getCredentialKey when the dialog is dismissed.
					mCredentialKey = NVCredential.getKey(mCredentialPeer);
				}
				mMgr.saveChanges();
			}
			this.popViewController();
		} else if (actionId == ACTION_CANCEL) {
			this.popViewController();
		} 
		// The superclass sees every action id, including ids other than Done and Cancel.
		super.onAction(actionId);
	}

	@Override
	protected int onGetTitleResId() {
		// mIsNew defaults to false, so a controller given neither setter shows the edit title.
		return mIsNew ? R.string.main_editcredential_new_title : R.string.main_editcredential_title;
	}

	@Override
	protected Toolbar.ButtonItem[] onGetToolbarItems() {
		return new Toolbar.ButtonItem[] {
				new Toolbar.ButtonItem(ACTION_DONE,
					R.string.main_cmd_done, 0, HorizontalAlignment.LEFT),
				new Toolbar.ButtonItem(ACTION_CANCEL,
					R.string.main_cmd_cancel, 0, HorizontalAlignment.LEFT)
					};
	}

	@Override
	protected View onGetContentView(LayoutInflater inflater) {
		mEditingView = new CredentialEditingView(getContext());
		// The view is created first because modelViewAdapter looks up its fields through
		// mEditingView.
		modelViewAdapter(true);
		ScrollView sv = new ScrollView(getContext());
		sv.addView(mEditingView);
		return sv;
	}
	@Override
	protected void onDestroyView() {
		if (mNewCredentialRef != null){
			mNewCredentialRef.dispose();
		}
		mReEnterPsw = false;
		super.onDestroyView();
	}
	private void modelViewAdapter(boolean isModel2View){
		// The same method copies in both directions: true fills the form from the peer, false
		// writes the form back into the peer.
		if (mCredentialPeer == 0) return;
		// copy between the credential peer model and the UI
		EditText editTitle = (EditText)mEditingView.findViewById(R.id.credential_edit_title);
		EditText editIdentifier = (EditText)mEditingView.findViewById(R.id.credential_edit_identifier);
		EditText editDescription = (EditText)mEditingView.findViewById(R.id.credential_edit_description);
		if (isModel2View){
			editTitle.setText(NVCredential.getTitle(mCredentialPeer));
			editIdentifier.setText(NVCredential.getPublicIdentifier(mCredentialPeer));
			editDescription.setText(NVCredential.getDescription(mCredentialPeer));
		}else{
			NVCredential.setTitle(mCredentialPeer, editTitle.getText().toString());
			NVCredential.setPublicIdentifier(mCredentialPeer, editIdentifier.getText().toString());
			NVCredential.setDescription(mCredentialPeer, editDescription.getText().toString());
		}
		if (mCredentialType == CredentialType.CREDENTIAL_TYPE_IBMI){
			EditText editProfile = (EditText)mEditingView.findViewById(R.id.credential_edit_ibmi_detail_profile);
			final EditText editPassword = (EditText)mEditingView.findViewById(R.id.credential_edit_ibmi_detail_password);
			final EditText editHostList = (EditText)mEditingView.findViewById(R.id.credential_edit_ibmi_detail_host_list);
			if (isModel2View){
				editProfile.setText(NVCredential.getIBMIProfile(mCredentialPeer));
				// This watcher is added after the profile text is set, so filling the form does
				// not trigger it.
				editProfile.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						// Only an existing credential whose profile differs from the stored one
						// loses its password; a new credential never does.
						if (!mIsNew && !mPswHasBeenCleared && 
								!s.toString().equals(NVCredential.getIBMIProfile(mCredentialPeer))){
							editPassword.setText("");
							editPassword.setHint(R.string.main_editcredential_ibmi_reenterpassword_text);
							editPassword.setHintTextColor(0xFFFF0000);
							mPswHasBeenCleared = true;
						}
					}
				});
				// In re-enter mode the stored password is never put into the field; the red hint
				// asks for it, and the flag stops the watchers from clearing it again.
				if (mReEnterPsw){
					editPassword.setHint(R.string.main_editcredential_ibmi_reenterpassword_text);
					editPassword.setHintTextColor(0xFFFF0000);
					mPswHasBeenCleared = true;
				}else{
					editPassword.setText(NVCredential.getIBMIPassword(mCredentialPeer));
				}
				StringBuilder hosts = new StringBuilder();
				String[]IBMIHosts = NVCredential.getIBMIHosts(mCredentialPeer);
				// Each host is followed by a newline, so the text always ends with one when any
				// host is listed.
				for(String host:IBMIHosts){
					hosts.append(host+"\n");
				}
				
				//if has default hosts, add the ones not listed yet to the host list
				if (mDefaultParams != null && mDefaultParams.length>0){
					// Default hosts are checked only against the stored hosts, ignoring case, not
					// against each other; stored [HOSTA] plus defaults [hosta, HOSTB] gives
					// "HOSTA\nHOSTB\n".
					for(String defHost: mDefaultParams){
						boolean isValidHost = true;
						for (String host:IBMIHosts){
							if (host.equalsIgnoreCase(defHost)){
								isValidHost = false;
								break;
							}
						}
						if (isValidHost){
							hosts.append(defHost+"\n");
						}
					}
				}
				editHostList.setText(hosts.toString());
				editHostList.setSingleLine(false);
				editHostList.setLines(5);
				editHostList.setGravity(Gravity.TOP);
				editHostList.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						
						if (!mIsNew && !mPswHasBeenCleared && 
								!s.toString().equals(hosts.toString())){
							editPassword.setText("");
							editPassword.setHint(R.string.main_editcredential_ibmi_reenterpassword_text);
							editPassword.setHintTextColor(0xFFFF0000);
							mPswHasBeenCleared = true;
						}
					}
				});
				
			}else{
				NVCredential.setIBMIProfile(mCredentialPeer,editProfile.getText().toString());
				NVCredential.setIBMIPassword(mCredentialPeer, editPassword.getText().toString());
				// String.split drops trailing empty strings, so the final newline adds no empty
				// host, but a blank line in the middle is stored as an empty host.
				NVCredential.setIBMIHosts(mCredentialPeer, editHostList.getText().toString().split("\n"));
			}
		}
		
	}
	
	/**
	 * Specialized view to show credential's editing view.
	 * 
	 */
	private class CredentialEditingView extends LinearLayout {
		private View _editView;

		public CredentialEditingView(Context context) {
			super(context);
			setOrientation(LinearLayout.VERTICAL);
			
			LayoutInflater inflater = Application.getMainActivity()
					.getLayoutInflater();
			_editView = inflater
					.inflate(R.layout.credential_edit, null);
			//edit tab view
			TabHost tabHost = (TabHost)_editView.findViewById(R.id.credential_edit_tab_host);
			// setup must be called before tabs are added when the TabHost is not hosted by a
			// TabActivity.
			tabHost.setup();
			tabHost.setCurrentTab(0);
			TabSpec spec = tabHost.newTabSpec("tag1");
			spec.setIndicator(AppResourceManager.getString(R.string.main_editcredential_tab_details_text)).setContent(R.id.credential_edit_details_tab);
			tabHost.addTab(spec);

			spec = tabHost.newTabSpec("tag2");
			spec.setIndicator(AppResourceManager.getString(R.string.main_editcredential_tab_description_text)).setContent(R.id.credential_edit_description_tab);
			tabHost.addTab(spec);
			
			//set the content of edit tab according to its type
			initTabView(mCredentialType);
			addView(_editView);
		}
		private void initTabView(CredentialType type){
			LinearLayout detailsView = (LinearLayout)_editView.findViewById(R.id.credential_edit_details_tab);
			LayoutInflater inflater = Application.getMainActivity()
					.getLayoutInflater();
			View v = null;
			// Only IBMI has its own details layout; for any other type the details tab keeps the
			// content from credential_edit.
			if (type == CredentialType.CREDENTIAL_TYPE_IBMI){
				v = inflater.inflate(R.layout.credential_edit_ibmi_details, null);
			}
			if (v != null){
				detailsView.removeAllViews();
				detailsView.addView(v);
			}
		}
	}
}
