/*
 * A read-only text field that shows the title of the chosen credential and lets the user pick or
 * edit one through dialogs. A tap outside the right-hand pencil icon opens a
 * CredentialPickingViewController. A tap on the icon opens a CredentialEditingViewController,
 * either on the current credential or on a new one of mType. Both dialogs report back through
 * onDismiss, which updates mCredentialKey and refreshes the text. The manager must be set before
 * any dialog opens or any key lookup runs, because every lookup goes through mMgr.
 */
package com.obvavia.longrange.privatemenu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.obvavia.EventInfo;
import com.obvavia.longrange.CredentialManager;
import com.obvavia.longrange.CredentialManager.CredentialType;
import com.obvavia.longrange.NVCredential;
import com.obvavia.longrange.R;
import com.obvavia.ui.ViewController;

public class CredentialEditText extends EditText implements
		OnClickListener,
		ViewController.OnDismissListener,
		CredentialPickingViewController.CredentalPickingViewControllerDelegate{
	/**
	 * Null or empty means no credential is selected; getCredentialKey turns null into an empty
	 * string.
	 */
	private String mCredentialKey;
	private CredentialType mType = CredentialType.CREDENTIAL_TYPE_UNDEFINED;
	private CredentialManager mMgr;
	
	public CredentialEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CredentialEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CredentialEditText(Context context) {
		super(context);
		init();
	}

	public void setCredentialManager(CredentialManager mgr){
		mMgr = mgr;
	}
	public void setDelegate(CredentialEditTextDelegate dlg){
		mDelegate = dlg;
	}
	public void setCredentialType(CredentialType type){
		mType = type;
	}
	public void setCredentialKey(String key){
		// The title is looked up through whatever manager is set at the time of this call.
		mCredentialKey = key;
		this.setText(CredentialManager.getCredentialTitle(mMgr, mCredentialKey));
	}
	public String getCredentialKey(){
		return mCredentialKey == null ? "":mCredentialKey;
	}
	private void init(){
		// A default delegate that returns null, so calls to onGetDefaultHosts work before
		// setDelegate is called and simply mean there are no default hosts.
		mDelegate = new CredentialEditTextDelegate() {
			@Override
			public String[] onGetDefaultHosts() {
				return null;
			}
		};
		this.setOnClickListener(this);
		this.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.pencilcolor, 0);
		this.setText(R.string.main_credentialselector_text_notusingcredential);
		
		// With no input type and no touch focus, no keyboard appears and the text cannot be typed
		// over; it only changes through the dialogs.
		this.setFocusableInTouchMode(false);
		this.setInputType(InputType.TYPE_NULL);
	}
	
	@Override
	public void onClick(View v) {
		// A new picker is built on each click, and the field keeps a reference to it so onDismiss
		// can read the selected key.
		mCredentialPickingViewController = new CredentialPickingViewController(mType, mMgr, this);
		mCredentialPickingViewController.setOnDismissListener(this);
		mCredentialPickingViewController.showViewControllerAsDialog();
	}
	
	/*
	 * A touch on the right-hand pencil drawable opens the credential editor.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// UP and CANCEL restore the normal pencil image that ACTION_DOWN below swapped for the
		// pressed one.
		if (event.getAction() == MotionEvent.ACTION_UP ||
				event.getAction() == MotionEvent.ACTION_CANCEL){
			// the selector always set in the right of the edit text
			this.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.pencilcolor, 0);
		}
		boolean handled = false;
		// Index 2 is the right-hand slot of the left, top, right, bottom array returned by
		// getCompoundDrawables.
		final int DRAWABLE_RIGHT = 2;
		// The hit zone is the drawable's width plus 20 pixels, measured back from getRight(); with
		// getRight() 500 and a 40-pixel icon, touches at x >= 440 count.
		if(event.getX() >= (this.getRight() - this.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width()-20)) {
			if (event.getAction() == MotionEvent.ACTION_DOWN){
				this.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.pencil, 0);
			}else if (event.getAction() == MotionEvent.ACTION_UP){
				CredentialEditingViewController vc = new CredentialEditingViewController(mMgr);
				vc.setOnDismissListener(this);
				boolean isCreateNew = true;
				if (mCredentialKey != null && mCredentialKey.length()>0){
					// edit an existing credential by credential key
					long peer = mMgr.getCredentialByKeyOrPublicIdentifier(mCredentialKey);
					// A result of 0 means no credential was found for the key, so the dialog falls
					// through to creating a new one.
					if (peer != 0){
						vc.setCredentialPeer(peer);
						isCreateNew = false;
					}
				}
				if (isCreateNew){
					// edit a new credential
					vc.setNewCredential(mType);
					// Default hosts are passed only for a new credential; an existing one is
					// opened with its own data.
					vc.setDefaultParams(mDelegate.onGetDefaultHosts());
				}
				vc.showViewControllerAsDialog();
			}
			handled = true;
		}
		// Touches in the icon zone are consumed, so the superclass never sees them and onClick
		// does not fire there.
		return handled ? handled : super.onTouchEvent(event);
	}
	private CredentialPickingViewController mCredentialPickingViewController;
	@Override
	public void onDismiss(ViewController viewController, EventInfo info) {
		if (viewController instanceof CredentialPickingViewController){
			// A null selection keeps the previous key, so dismissing the picker without choosing
			// leaves the field unchanged.
			if (mCredentialPickingViewController.getSelectedCredentialKey() != null) {
				mCredentialKey = mCredentialPickingViewController
						.getSelectedCredentialKey();
			}

			// Checking default host user name and password
			if (mCredentialKey != null && mCredentialKey.length() > 0) {
				long peer = mMgr.getCredentialByKeyOrPublicIdentifier(mCredentialKey);
				// A key that no longer resolves is cleared, so the title refresh below shows the
				// no-credential state.
				if (peer == 0) {
					mCredentialKey = null;
				} else {// checking default host user name and password
					String[] defaultHosts = mDelegate.onGetDefaultHosts();
					if (defaultHosts != null) {
						for (String host : defaultHosts) {
							// Empty host strings are skipped; the first non-empty host that the
							// credential does not match opens the editor, and break keeps it to
							// one dialog.
							if (host.length() > 0) {
								if (!NVCredential.verifyHostMatch(peer, host, false)) {
									CredentialEditingViewController vc = new CredentialEditingViewController(
											mMgr);
									vc.setDefaultParams(defaultHosts);
									vc.setCredentialPeer(peer);
									vc.enableReEnterPassword(true);
									// The editor opens after a 500 ms delay with its password
									// field set for re-entry.
									vc.showViewControllerAsDialog(500L);
									vc.setOnDismissListener(this);
									break;
								}
							}
						}
					}
				}
			}
		} else if (viewController instanceof CredentialEditingViewController){
			CredentialEditingViewController vc = (CredentialEditingViewController)viewController;
			// A null key from the editor, for example after Cancel on a new credential, keeps the
			// current key.
			if (vc.getCredentialKey() != null){
				mCredentialKey = vc.getCredentialKey();
			}
		}
		// This runs for every dismissal, so the text always reflects mCredentialKey after a dialog
		// closes.
		this.setText(CredentialManager.getCredentialTitle(mMgr, mCredentialKey));
	}
	@Override
	public String[] onGetEditingControllerDefaultParams(CredentialType selectedType) {
		// Default hosts are offered only when the selected type is IBMI; any other type gets null.
		return selectedType == CredentialType.CREDENTIAL_TYPE_IBMI ? mDelegate.onGetDefaultHosts() : null;
	}

	private CredentialEditTextDelegate mDelegate;

	public interface CredentialEditTextDelegate{
		public String[] onGetDefaultHosts();
	}
}
