/*
 * Shows a dialog that asks for a user profile and a password on behalf of a native peer, and
 * reports back through two native methods. NI_presentUI opens the dialog with mCancelled set to
 * true. Done passes the typed values to _setLocalIBMiCredentials, and native code answers with
 * NI_onSetLocalIBMICredentialsFinished. On success that clears mCancelled and closes the dialog;
 * on failure it shows the error and leaves the dialog open for another try. Every dismissal calls
 * _onDismissed with the flag, so leaving by Cancel or any other route reports cancelled.
 */
package com.obvavia.longrange.appfeatures;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvavia.EventInfo;
import com.obvavia.NativePeer;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.longrange.DialogViewController;
import com.obvavia.longrange.R;
import com.obvavia.ui.Toolbar;
import com.obvavia.ui.UIUtil;
import com.obvavia.ui.ViewController;

public class SetLocalIBMiCredentialsFeature extends NativePeer
{
    private void NI_presentUI(String userProfile, String message) {

        // Reset on each presentation, so only a reported success can turn it false before
        // dismissal.
        mCancelled = true;
        mViewController = new SetLocalIBMiCredentialViewController(userProfile, message);
        mViewController.showViewControllerAsDialog();
        // The dismiss listener is the only place _onDismissed is called, carrying the flag as it
        // stands at dismissal.
        mViewController.setOnDismissListener(new ViewController.OnDismissListener() {
            @Override
            public void onDismiss(ViewController viewController, EventInfo eventInfo) {
                _onDismissed(peer(), mCancelled);
            }
        });
    }

    /**
     * Callback from native code after Done; it runs once per attempt, and an attempt can repeat
     * after an error.
     */
    private void NI_onSetLocalIBMICredentialsFinished(boolean success, String error) {
        if(success) {
            // The flag is cleared before popping so the dismiss listener reports a completed, not
            // cancelled, dialog.
            mCancelled = false;
            mViewController.popViewController();
        } else
            UIUtil.showError(error);
    }

    /**
     * Dialog content and toolbar for one credential request; it reads mUserProfile and mMessage
     * when its view is built.
     */
    private class SetLocalIBMiCredentialViewController extends DialogViewController
    {
        @Override
        protected int onGetTitleResId() {
            return 0;
        }

        public SetLocalIBMiCredentialViewController(String userProfile, String message) {
            mUserProfile = userProfile;
            mMessage = message;
        }

        @Override
        protected void onAction(int actionIndex) {
            switch(actionIndex) {
                case ACTION_DONE:
                    // The fields are looked up at press time in the content inflated by
                    // onGetContentView.
                    EditText userProfileEditTxt = (EditText)mContent.findViewById(R.id.set_local_ibmi_credential_userprofile);
                    EditText passwordEditTxt = (EditText)mContent.findViewById(R.id.set_local_ibmi_crednetial_password);
                    // The dialog stays open here; it closes only when native code reports success.
                    _setLocalIBMiCredentials(peer(), userProfileEditTxt.getText().toString(), passwordEditTxt.getText().toString());
                    break;

                case ACTION_CANCEL:
                    // Closes with mCancelled still true, so the dismissal reports a cancel.
                    popViewController();
                    break;
            }
        }

        @Override
        protected View onGetContentView(LayoutInflater inflater) {
            // Inflated without a parent and kept in mContent so onAction can find the text fields
            // later.
            mContent = (ViewGroup)inflater.inflate(R.layout.set_local_ibmi_credential, null);
            TextView messageTxt = (TextView)mContent.findViewById(R.id.set_local_ibmi_credential_message);
            EditText userProfileEditTxt = (EditText)mContent.findViewById(R.id.set_local_ibmi_credential_userprofile);
            EditText passwordEditTxt = (EditText)mContent.findViewById(R.id.set_local_ibmi_crednetial_password);

            messageTxt.setText(mMessage);
            // With a prefilled profile, focus moves to the password field; an empty or null
            // profile focuses the profile field.
            if (mUserProfile != null && mUserProfile.length() > 0) {
                userProfileEditTxt.setText(mUserProfile);
                passwordEditTxt.requestFocus();
            } else
                userProfileEditTxt.requestFocus();


            // Wrapped in a ScrollView so the form can scroll when it doesn't fit.
            ScrollView scrollView = new ScrollView(getContext());
            scrollView.addView(mContent);
            return scrollView;
        }

        @Override
        protected Toolbar.ButtonItem[] onGetToolbarItems() {
            // Item ids match ACTION_DONE and ACTION_CANCEL, which onAction switches on.
            return new Toolbar.ButtonItem[]{
                    new Toolbar.ButtonItem(ACTION_DONE, R.string.main_cmd_done, 0, HorizontalAlignment.LEFT),
                    new Toolbar.ButtonItem(ACTION_CANCEL, R.string.main_cmd_cancel, 0, HorizontalAlignment.LEFT)
            };
        }

        private final int ACTION_DONE = 1;
        private final int ACTION_CANCEL = 2;

        private View mContent;
        private String mUserProfile;
        private String mMessage;
    }

    private native void _setLocalIBMiCredentials(long peer, String userProfile, String password);
    private native void _onDismissed(long peer, boolean cancelled);

    /**
     * Dialog currently shown; NI_onSetLocalIBMICredentialsFinished closes it on success.
     */
    private SetLocalIBMiCredentialViewController mViewController;
    /**
     * True unless native code reported success before dismissal; passed to _onDismissed.
     */
    private boolean mCancelled;
}
