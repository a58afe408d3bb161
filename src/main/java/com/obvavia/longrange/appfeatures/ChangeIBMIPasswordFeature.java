/*
 * Bridges a native peer to a dialog for changing an IBM i user profile password. NI_presentUI
 * shows the dialog and prefills the user profile when one is given. Pressing Done sends all four
 * field values to _changeProfilePassword, and the result comes back through
 * NI_onChangeProfilePasswordFinished: a success closes the dialog, while a failure shows the
 * message and leaves the dialog open. Any dismissal reports mSaved back to the peer. Static
 * natives create and configure a peer and run it with a callback object, which
 * NI_onChangeIBMIPasswordFeatureFinished invokes when that object implements the listener
 * interface.
 */
package com.obvavia.longrange.appfeatures;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import com.obvavia.EventInfo;
import com.obvavia.NativePeer;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.longrange.DialogViewController;
import com.obvavia.longrange.R;
import com.obvavia.ui.Toolbar;
import com.obvavia.ui.UIUtil;
import com.obvavia.ui.ViewController;

//------------------------------------------------------------------------------------
// Run Point: Change IBM i Password
//------------------------------------------------------------------------------------
//
// The UI will be 4 fields:  user profile, current password, new password 1, new password 2
// (user can type the user profile manually).
//
//------------------------------------------------------------------------------------

public class ChangeIBMIPasswordFeature 
	extends NativePeer {

	/**
	 * The dialog currently shown; NI_onChangeProfilePasswordFinished closes it after a successful
	 * change.
	 */
	private ChangeIBMIPasswordViewController mViewController;
	/**
	 * Records whether the last change attempt succeeded; its value is passed to _onDismissed.
	 */
	private boolean mSaved;
	
	//--------------------------------------------------------------
	
	private class ChangeIBMIPasswordViewController extends DialogViewController {

		/**
		 * The inflated form. onAction reads the four fields from it, so onGetContentView must have
		 * run before Done is handled.
		 */
		private View   mContent; 
		private final int ACTION_DONE = 1;
		private final int ACTION_CANCEL = 2;
		private String mUserProfile = null;

		public ChangeIBMIPasswordViewController(String userProfile) {
			mUserProfile = userProfile;
		}
		
		@Override
		protected View onGetContentView(LayoutInflater inflater) {
			
			// Create content view
			mContent = (ViewGroup)inflater.inflate(R.layout.change_ibmi_password, null);
			
			EditText userProfile = (EditText)mContent.findViewById(R.id.change_ibmi_password_userprofile);
			EditText currentPassword = (EditText)mContent.findViewById(R.id.change_ibmi_password_currentpassword);
			
			// With a known profile, focus goes straight to the current password field; with a null
			// or empty profile, the user profile field gets focus so the user can type it.
			if(mUserProfile != null && mUserProfile.length() > 0){
				userProfile.setText(mUserProfile);
				currentPassword.requestFocus();
			}else {
				userProfile.requestFocus();
			}
			
			// Plop it in a scroller
			ScrollView scroller = new ScrollView(getContext());
			scroller.addView(mContent);
			
			// Done
			return scroller;
		}
		
		@Override
		protected Toolbar.ButtonItem[] onGetToolbarItems() {
				//Add the Done / Cancel button
				return new Toolbar.ButtonItem[] {
								new Toolbar.ButtonItem(ACTION_DONE, R.string.main_cmd_done, 0, HorizontalAlignment.LEFT),
								new Toolbar.ButtonItem(ACTION_CANCEL, R.string.main_cmd_cancel, 0, HorizontalAlignment.LEFT),
				};
		}
				
		@Override
		protected int onGetTitleResId() {
				return R.string.main_ibmipasswordmanagement_ui_title;
		}
		
		@Override
		protected void onAction(int actionId) {
			
			// Handle Done
			if(actionId == ACTION_DONE) {
				// Save changes
				EditText userProfile = (EditText)mContent.findViewById(R.id.change_ibmi_password_userprofile);
				EditText currentPassword = (EditText)mContent.findViewById(R.id.change_ibmi_password_currentpassword);
				EditText newPassword1 = (EditText)mContent.findViewById(R.id.change_ibmi_password_newpassword1);
				EditText newPassword2 = (EditText)mContent.findViewById(R.id.change_ibmi_password_newpassword2);
				// Done does not close the dialog; it only starts the native change, and closing
				// waits for NI_onChangeProfilePasswordFinished.
				changePassword(userProfile.getText().toString(), currentPassword.getText().toString(),
						newPassword1.getText().toString(), newPassword2.getText().toString());
			}
			
			// Handle Cancel
			if(actionId == ACTION_CANCEL) {
				// Pop view controller
				popViewController();
			}
		}
	}
	
	
	/**
	 * mSaved is reset before showing the dialog, so a cancel or a failed attempt reports false on
	 * dismissal even after an earlier success on the same peer.
	 */
	private void NI_presentUI(String userProfile) {
		
		//Make sure the _onDismissed function can return the status of mSaved
		mSaved = false;
		
		mViewController = new ChangeIBMIPasswordViewController(userProfile);
		mViewController.showViewControllerAsDialog();

		// Listen for dismissal
		mViewController.setOnDismissListener(new ViewController.OnDismissListener(){
			@Override
			public void onDismiss(ViewController viewController, EventInfo event) {
				// Reports the outcome to the peer whether the dialog was closed by Cancel or by a
				// successful change.
				_onDismissed(peer(), mSaved);
			}
		});
	}
	
	@SuppressWarnings("unused")
	private void  NI_onChangeProfilePasswordFinished(boolean changed, String message) {
		
		// Update flag
		mSaved = changed;
		
		// On failure the dialog stays open with the entered values, so the user can correct them
		// and press Done again.
		if(mSaved == true)
			// Close UI
			mViewController.popViewController();
		else
			UIUtil.showError(message);
	}
	
	private native void _onDismissed(long peer, boolean changed);
	
	
	// Wrappers and static methods
	
	public static native long createNew();

	public static native void setUserProfile(long peer, String userProfile);

	public static native void setUseDefaultUserProfileIfNotSpecified(long peer, boolean value);
	
	public static native void setProfileEnvironmentByServerProfile(long peer, long serverProfile);
	
	public static native void setUpdateLocalSettingsWithNewPassword(long peer, boolean value);

	public static native void setShowMessageWhenPasswordSuccessfullyChanged(long peer, boolean value);

	/**
	 * The callback is only invoked by NI_onChangeIBMIPasswordFeatureFinished when it implements
	 * OnChangeIBMIPasswordFeatureFinishedListener.
	 */
	public static native void run(long peer, Object callback);
	
	public interface OnChangeIBMIPasswordFeatureFinishedListener {
		public void invoke();
	}
	
	private static void NI_onChangeIBMIPasswordFeatureFinished(Object obj) {
		// A null callback, or one of any other type, is ignored without error.
		if(obj != null && obj instanceof OnChangeIBMIPasswordFeatureFinishedListener) {
			((OnChangeIBMIPasswordFeatureFinishedListener)obj).invoke();
		}
	}
	
	private void changePassword(String userProfile, String currentPassword, String newPassword1, String newPassword2) {
		// Without a native peer, Done does nothing and the dialog stays open.
		if(!hasPeer())
			return;
		
		_changeProfilePassword(peer(), userProfile, currentPassword, newPassword1, newPassword2);
	}
	
	private native void _changeProfilePassword(long peerHandle, String userProfile, String currentPassword, String newPassword1, String newPassword2);
	
}
