/*
 * Connects a native peer to Android fingerprint authentication and to a picker of saved users, and
 * reports each outcome through one of two native callbacks. NI_startAuth starts a scan, shows a
 * retained dialog and resets the shared result fields. The authentication callback then fills
 * those fields. When the dialog is destroyed, the scan is cancelled and the fields go to
 * _onTouchIDCompleted. NI_showUserPickerDialog unpacks a flat string array into UserInfo entries,
 * shows a list dialog, and reports the chosen entry or a cancel through _onUserSelected. The
 * FingerprintManager is fetched lazily and cached, and only on API level 23 or higher.
 */
package com.obvavia.longrange.appfeatures;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvavia.AppResourceManager;
import com.obvavia.Application;
import com.obvavia.NativePeer;
import com.obvavia.longrange.R;

import java.util.ArrayList;

/**
 * Holds the state of one authentication at a time: NI_startAuth resets the fields below, the
 * callback overwrites them, and the dialog's dismissal reads them.
 */
public class FingerprintFeature extends NativePeer{

    /**
     * Cached by getFingerprintManager; stays null below API level 23.
     */
    private FingerprintManager mFingerprintManager;

    /**
     * Signal for the scan in progress; both the Cancel button and the dialog's destruction call
     * cancel on it.
     */
    private CancellationSignal mCancellationSignal;
    private FingerprintAuthenticationDialogFragment mDialog;

    /**
     * Result fields shared between NI_startAuth, FinterprintAuthenticationCallback and the dismiss
     * listener, which passes them to native code.
     */
    private boolean mIsCancelled;
    private boolean mIsOk;
    private int mErrorCode;
    private String mErrorMessage;


    // *********************************************************************************************
    // * START APP AUTHENTICATION
    // *********************************************************************************************

    public void NI_startAuth(String prompt1, String prompt2) {
        FingerprintManager fMgr = getFingerprintManager();
        if (Application.getOSVersion() >= 23) {
            if (fMgr != null && fMgr.hasEnrolledFingerprints()) {

                // These defaults describe a cancel. If the dialog goes away before any callback
                // runs, for example on back press, native code gets isOK false, isCancelled true,
                // FINGERPRINT_ERROR_CANCELED and an empty message.
                mCancellationSignal = new CancellationSignal();
                mIsOk = false;
                mIsCancelled = true;
                mErrorCode = FingerprintManager.FINGERPRINT_ERROR_CANCELED;
                mErrorMessage = "";
                // A null crypto object means the scan only checks the finger and unlocks no key;
                // results arrive in FinterprintAuthenticationCallback.
                mFingerprintManager.authenticate(null, mCancellationSignal, 0, new FinterprintAuthenticationCallback(), null);

                mDialog = new FingerprintAuthenticationDialogFragment();
                mDialog.show(Application.getMainActivity().getFragmentManager(), "FINGERPRINT_AUTHENTICATION_FRAGMENT");
                // show() only commits a fragment transaction, so the view is built later and its
                // Cancel button still picks up this listener.
                mDialog.setOnCancelButtonClicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling makes the manager report FINGERPRINT_ERROR_CANCELED to
                        // onAuthenticationError, which records it and dismisses the dialog.
                        mCancellationSignal.cancel();
                    }
                });
                mDialog.setOnDismissed(new FingerprintAuthenticationDialogFragment.OnDismissedListener() {
                    @Override
                    public void onDismissed() {
                        // Stops the scan when the dialog closed some other way, then hands
                        // whatever result the fields hold to native code.
                        mCancellationSignal.cancel();
                        _onTouchIDCompleted(peer(), mIsOk, mIsCancelled, mErrorCode, mErrorMessage);
                    }
                });
            } else {
                // No manager or no enrolled fingerprint: reports failure at once with error code
                // -1 and a localized message, and no dialog is shown.
                _onTouchIDCompleted(peer(), false, false, -1, AppResourceManager.getString(R.string.main_optouchidauthentication_error_message));
            }
        }
    }

    /**
     * True only on API 23+ when a manager exists and reports detected hardware; any exception is
     * traced and yields false.
     */
    public boolean NI_hasDevice() {
        FingerprintManager fMgr = getFingerprintManager();
        boolean hasTouchIDFlag = false;
        try {
            if (Application.getOSVersion() >= 23) {
                if (fMgr == null) {
                    Application.trace("hasTouchIDHardware - No fingerprint manager.");
                } else {
                    hasTouchIDFlag = fMgr.isHardwareDetected();
                }
            }
        } catch (Exception e) {
            Application.trace("hasTouchIDHardware - exception:" + e.getMessage());
        }
        return hasTouchIDFlag;
    }

    /**
     * Unlike NI_startAuth, which checks only enrollment, this requires both detected hardware and
     * at least one enrolled fingerprint.
     */
    public boolean NI_hasEnrolledFingerprints() {
        FingerprintManager fMgr = getFingerprintManager();
        boolean canStartTouchID = false;
        try {
            if (Application.getOSVersion() >= 23) {
                if (fMgr == null)
                    Application.trace("canStartTouchID - No fingerprint manager.");
                else
                    canStartTouchID = fMgr.isHardwareDetected() && fMgr.hasEnrolledFingerprints();
            }
        } catch (Exception e) {
            Application.trace("canStartTouchID - exception:" + e.getMessage());
        }
        return canStartTouchID;
    }

    // *********************************************************************************************
    // * USER PICKER
    // *********************************************************************************************

    public void NI_showUserPickerDialog(String[] nativeUserInfos) {

        ArrayList<UserInfo> userInfos = new ArrayList<>();
        // Input is flat triples of username, password and domain. For example, 6 entries give 2
        // users. A null array, or a length that is not a multiple of 3, shows nothing and reports
        // nothing. An empty array shows an empty list.
        if(nativeUserInfos != null && nativeUserInfos.length % 3 == 0) {
            for(int i = 0; i < nativeUserInfos.length; i = i + 3) {
                UserInfo userInfo = new UserInfo();
                userInfo.username = nativeUserInfos[i];
                userInfo.password = nativeUserInfos[i + 1];
                userInfo.domain = nativeUserInfos[i + 2];
                userInfos.add(userInfo);
            }

            UsernamePickerDialogFragment usernamePickerDialog = new UsernamePickerDialogFragment();
            usernamePickerDialog.setUserInfos(userInfos);
            usernamePickerDialog.setListener(new UsernamePickerDialogFragment.Listener() {
                @Override
                public void onCompleted(UserInfo selectedUserInfo) {
                    // A null selection comes from Close, back press or an outside tap, and is
                    // reported as a cancel with null fields.
                    boolean isCancelled = (selectedUserInfo == null);
                    if (isCancelled)
                        _onUserSelected(peer(), true, null, null, null);
                    else {
                        if (selectedUserInfo != null) {
                            _onUserSelected(peer(), false, selectedUserInfo.username, selectedUserInfo.password, selectedUserInfo.domain);
                        }
                    }
                }
            });

            usernamePickerDialog.show(Application.getMainActivity().getFragmentManager(), "FINGERPRINT_USERNAME_PICKER_FRAGMENT");
        }
    }

    // *********************************************************************************************
    // * PRIVATE FUNCTIONS
    // *********************************************************************************************

    private FingerprintManager getFingerprintManager() {
        // Fetched once and then reused from the field.
        if (Application.getOSVersion() >= 23 && mFingerprintManager == null) {
            mFingerprintManager = (FingerprintManager)Application.getAppContext().getSystemService(Application.getAppContext().FINGERPRINT_SERVICE);
        }
        return mFingerprintManager;
    }

    private native void _onTouchIDCompleted(long peer, boolean isOK, boolean isCancelled, int errorCode, String errorMessage);
    private native void _onUserSelected(long peer, boolean isCancelled, String selectedUsername, String selectedPassword, String selectedDomain);

    /**
     * Plain holder for one picker entry; the password is passed back to native code unchanged on
     * selection.
     */
    public static class UserInfo {
        public String username;
        public String password;
        public String domain;
    }


    /**
     * Lists users by name and reports the choice once, from onDestroy, through the Listener set
     * before showing.
     */
    public static class UsernamePickerDialogFragment extends DialogFragment {

        interface Listener {
            public void onCompleted(UserInfo selectedUserInfo);
        }

        public void setListener(Listener listener) {
            mListener = listener;
        }

        public void setUserInfos(ArrayList<UserInfo> userInfos) {
            mUserinfos = userInfos;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps mListener and mUserinfos across rotation, since they
            // are not saved in the Bundle.
            setRetainInstance(true);
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            LinearLayout root = new LinearLayout(inflater.getContext());
            root.setOrientation(LinearLayout.VERTICAL);

            // List of users
            mListView = new ListView(getContext());

            // Without user infos the list is left with no adapter and shows nothing.
            if(mUserinfos != null) {
                ArrayList<String> usernames = new ArrayList<>();
                for(UserInfo userInfo : mUserinfos)
                    usernames.add(userInfo.username);
                // Only usernames are shown; list positions match mUserinfos because the names are
                // added in the same order.
                ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(getContext(), R.layout.barcode_listview_item, usernames.toArray());
                mListView.setAdapter(adapter);
            }

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // An out-of-range position selects nothing, but the dialog still closes and so
                    // reports a cancel.
                    if(position < mUserinfos.size())
                        mSelectedUserInfo = mUserinfos.get(position);
                    UsernamePickerDialogFragment.this.dismiss();
                }
            });

            // Add cancel button
            Button cancelButton = new Button(getContext());
            cancelButton.setText("Close");
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectedUserInfo = null;
                    UsernamePickerDialogFragment.this.dismiss();
                }
            });

            // Weight 5 lets the list take the height left above the Close button.
            root.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 5));
            root.addView(cancelButton);

            return root;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Completion is reported from onDestroy, which a retained fragment does not get on
            // rotation, so it fires once however the dialog goes away, including back press or
            // outside tap. The selection is then cleared so a later call reports a cancel.
            if(mListener != null)
                mListener.onCompleted(mSelectedUserInfo);
            mSelectedUserInfo = null;
        }

        private ListView mListView;
        private Listener mListener;
        private ArrayList<UserInfo> mUserinfos;
        private UserInfo mSelectedUserInfo;
    }

    /**
     * Shows the fingerprint prompt while the scan runs; onDestroy reports the dismissal through
     * OnDismissedListener.
     */
    public static class FingerprintAuthenticationDialogFragment extends DialogFragment {

        interface OnDismissedListener {
            public void onDismissed();
        }

        public void setOnCancelButtonClicked(View.OnClickListener listener) {
            mOnCancelButtonClicked = listener;
        }

        public void setOnDismissed(OnDismissedListener listener) {
            mOnDismissedListener = listener;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            LinearLayout root = new LinearLayout(inflater.getContext());
            root.setOrientation(LinearLayout.VERTICAL);

            mTitle = new TextView(getContext());
            mTitle.setText(R.string.main_optouchidauthentication_dialog_title);
            mTitle.setTextSize(20);
            mTitle.setPadding(30, 30, 30, 10);
            mTitle.setTextColor(Color.BLACK);
            mTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            mTitle.setTypeface(Typeface.DEFAULT_BOLD);

            // Fingerprint image
            ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(R.drawable.fp_40);
            imageView.setPadding(20, 20, 20, 20);

            // Message
            TextView message = new TextView(getContext());
            message.setText(R.string.mobilecore_optouchidauthentication_dialog_message);
            message.setTextSize(16);
            message.setPadding(30, 0, 30, 10);
            message.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            message.setTextColor(Color.BLACK);

            // Add cancel button
            Button cancelButton = new Button(getContext());
            // The listener is read when the view is built, so setOnCancelButtonClicked must run
            // before then.
            cancelButton.setOnClickListener(mOnCancelButtonClicked);
            cancelButton.setText(android.R.string.cancel);

            root.addView(mTitle);
            root.addView(imageView);
            root.addView(message);
            root.addView(cancelButton);

            return root;
        }

        @Override
        public void onDestroy() {
            // Fires the completion for any dismissal but not on rotation, since a retained
            // fragment is not destroyed then; the listener also cancels the scan.
            super.onDestroy();
            if(mOnDismissedListener != null)
                mOnDismissedListener.onDismissed();
        }

        /**
         * Called on each unrecognized finger, this swaps the title text and shakes it horizontally
         * between -50 and +50 px. Each pass takes 20 ms and there are 6 passes (1 plus 5 repeats,
         * reversing), about 120 ms in all. It needs mTitle, so the view must already exist.
         */
        public void showTryAgain() {
            // Change message
            mTitle.setText(R.string.main_optouchidauthentication_dialog_tryagain);

            TranslateAnimation shake = new TranslateAnimation(-50, 50, 0, 0);
            shake.setDuration(20);
            shake.setRepeatCount(5);
            shake.setRepeatMode(android.view.animation.Animation.REVERSE);
            mTitle.startAnimation(shake);
        }

        private TextView mTitle;
        private OnDismissedListener mOnDismissedListener;
        private View.OnClickListener mOnCancelButtonClicked;
    }

    /**
     * Non-static inner class, so it writes the enclosing instance's result fields and uses its
     * mDialog.
     */
    public class FinterprintAuthenticationCallback extends FingerprintManager.AuthenticationCallback {

        @Override
        public void onAuthenticationFailed () {
            // A finger was read but not recognized; the scan keeps running, so only the dialog
            // changes.
            mDialog.showTryAgain();
        }

        @Override
        public void onAuthenticationError (int errorCode, CharSequence errString) {
            mIsOk = false;
            // Only FINGERPRINT_ERROR_CANCELED counts as a cancel; any other error code is reported
            // with isCancelled false.
            mIsCancelled = (FingerprintManager.FINGERPRINT_ERROR_CANCELED == errorCode);
            mErrorCode = errorCode;
            mErrorMessage = errString.toString();
            // Dismissing destroys the fragment, whose onDestroy runs the dismiss listener that
            // reports these fields to native code.
            mDialog.dismiss();
        }

        @Override
        public void onAuthenticationSucceeded (FingerprintManager.AuthenticationResult result)
        {
            // Success clears the cancel defaults set in NI_startAuth before the dialog closes and
            // reports.
            mIsOk = true;
            mIsCancelled = false;
            mErrorCode = 0;
            mErrorMessage = "";
            mDialog.dismiss();
        }
    }
}
