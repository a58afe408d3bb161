/*
 * Edits a 5250 session menu item held by native code as twelve parameters. The constructor takes a
 * native menu peer and the item's parameters, or null for a new item. onGetContentView inflates
 * the tabbed form, fills it through modelViewAdapter(true) and wraps it in a ScrollView. On Done,
 * modelViewAdapter(false) gathers the fields into a new twelve-element array. It either sets these
 * on the newly created native item and puts that item into the menu, or sets them on the existing
 * peer. onDestroyView disposes the credential manager and the reference to a newly created item.
 */
package com.obvavia.longrange.privatemenu;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obvavia.AppResourceManager;
import com.obvavia.Application;
import com.obvavia.CppObjectReference;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.longrange.CredentialManager;
import com.obvavia.longrange.NVCredential;
import com.obvavia.longrange.NVPrivateUserMenu;
import com.obvavia.longrange.R;
import com.obvavia.ui.Toolbar;

public class Axes5250EditingViewController extends DialogViewController {
	/**
	 * Wraps mContent; it is scrolled so the advanced options button moves to its top when the
	 * options are expanded.
	 */
	ScrollView mContentScrollView;
	
	/**
	 * For a new item (params null) the peer is the menu that receives the item; otherwise it is
	 * the item whose params are overwritten.
	 */
	public Axes5250EditingViewController(long peer, Object[] params) {
		mMenuPeer = peer;
		mParams = params;
	}

	@Override
	protected View onGetContentView(LayoutInflater inflater) {
		mContent = (ViewGroup) inflater.inflate(R.layout.private_menu_edit_axes_session, null);
		modelViewAdapter(true);
		mContentScrollView = new ScrollView(getContext());
		mContentScrollView.addView(mContent);
		return mContentScrollView;
	}

	@Override
	protected Toolbar.ButtonItem[] onGetToolbarItems() {
		return new Toolbar.ButtonItem[] {
				new Toolbar.ButtonItem(ACTION_DONE, R.string.main_cmd_done, 0, HorizontalAlignment.LEFT),
				new Toolbar.ButtonItem(ACTION_CANCEL, R.string.main_cmd_cancel, 0, HorizontalAlignment.LEFT)
		};
	}

	@Override
	protected void onAction(int action) {
		// Done saves and pops, Cancel only pops; super.onAction runs after either one, and for any
		// other action.
		if (action == ACTION_DONE) {
			modelViewAdapter(false);
			popViewController();
		} else if (action == ACTION_CANCEL) {
			popViewController();
		}

		super.onAction(action);
	}

	@Override
	protected void onDestroyView() {
		// mNewMenuCppObjRef exists only when a new item was created and is released whether or not
		// it was added to the menu.
		mMgr.dispose();
		if (mNewMenuCppObjRef != null) {
			mNewMenuCppObjRef.dispose();
		}
		super.onDestroyView();
	}

    @SuppressLint("NewApi")
	private void modelViewAdapter(boolean loadView) {
		final EditText titleEdit = (EditText) mContent.findViewById(R.id.private_menu_edit_axes_title);
		EditText hostEdit = (EditText) mContent.findViewById(R.id.private_menu_edit_axes_host);
		EditText portEdit = (EditText) mContent.findViewById(R.id.private_menu_edit_axes_port);
		CheckBox usesslBox = (CheckBox) mContent.findViewById(R.id.private_menu_edit_axes_usessl);
		EditText urlEdit = (EditText) mContent.findViewById(R.id.private_menu_edit_axes_url);
		CredentialEditText credentialEdit = (CredentialEditText)mContent.findViewById(R.id.private_menu_edit_axes_credential);
		EditText defintionSetEdit = (EditText) mContent.findViewById(R.id.private_menu_edit_axes_definition_set);
		EditText urlParamsEdit = (EditText) mContent.findViewById(R.id.private_menu_edit_axes_urlparams);
		EditText programEdit = (EditText) mContent.findViewById(R.id.private_menu_edit_axes_program);
		EditText menuEdit = (EditText) mContent.findViewById(R.id.private_menu_edit_axes_menu);
		EditText currLibEdit = (EditText) mContent.findViewById(R.id.private_menu_edit_axes_curr_lib);
		final TextView advancedOptionButton = (TextView)mContent.findViewById(R.id.private_menu_edit_axes_advanced_options_button);
		final LinearLayout advancedOptions = (LinearLayout)mContent.findViewById(R.id.private_menu_edit_axes_advanced_options);

		if (loadView) {
			final TabHost tabHost = (TabHost) mContent.findViewById(R.id.private_menu_edit_axes_tabhost);
			// setup must run before tabs are added to a TabHost that is not hosted by a
			// TabActivity.
			tabHost.setup();

			// Make sure it's the first tab that is shown.
			tabHost.setCurrentTab(0);

			TabHost.TabSpec spec = tabHost.newTabSpec("tag1");
			spec.setContent(R.id.private_menu_edit_axes_tab1_options).setIndicator(AppResourceManager.getString(R.string.main_menuitemeditor_website_tab_options_title));
			tabHost.addTab(spec);

			spec = tabHost.newTabSpec("tag2");
			spec.setContent(R.id.private_menu_edit_axes_tab2_url).setIndicator(AppResourceManager.getString(R.string.main_menuitemeditor_website_tab_url_title));
			tabHost.addTab(spec);

			// Once attached, stop the tab host from listening to touch mode changes so that
			// it does not take focus away from the contained edit fields (requires API 12).
			if (Application.getOSVersion() >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
				tabHost.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
					@Override
					public void onViewAttachedToWindow(View v) {
						final ViewTreeObserver observer = tabHost.getViewTreeObserver();
						observer.removeOnTouchModeChangeListener(tabHost);
					}

					@Override
					public void onViewDetachedFromWindow(View v) {
					}
				});
			}

			titleEdit.requestFocus();
			// Returning false lets the touch continue to the EditText after focus is requested.
			titleEdit.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					titleEdit.requestFocusFromTouch();
					return false;
				}
			});

			// Three top-aligned lines with a hint showing one name = value pair per line.
			urlParamsEdit.setSingleLine(false);
			urlParamsEdit.setLines(3);
			urlParamsEdit.setGravity(Gravity.TOP);
			urlParamsEdit.setHint("param1 = value1\nparam2 = value2\nparam3 = value3");

			// Losing focus on host or URL triggers the credential host check in InternalListener.
			hostEdit.setOnFocusChangeListener(mListener);
			urlEdit.setOnFocusChangeListener(mListener);
			urlEdit.setHint("http://server/ts/ts2/appmobile.html");
			// The SSL box changes only the port hint, 443 or 80.
			usesslBox.setOnCheckedChangeListener(mListener);

			// The credential field gets its default hosts from the current host and URL text.
			credentialEdit.setDelegate(mListener);
			credentialEdit.setCredentialType(CredentialManager.CredentialType.CREDENTIAL_TYPE_IBMI);
			credentialEdit.setCredentialManager(mMgr);

			// Advanced options start collapsed; the button toggles them
			advancedOptions.setVisibility(View.GONE);
			advancedOptionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (advancedOptions.getVisibility() != View.VISIBLE) {
						advancedOptions.setVisibility(View.VISIBLE);
						advancedOptionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.collapse, 0);

						// Posted so the scroll runs after the newly visible options are laid out.
						mContentScrollView.post(new Runnable() {
							@Override
							public void run() {
								int[] buttonXY = new int[2];
								int[] scrollXY = new int[2];

								mContentScrollView.getLocationInWindow(scrollXY);
								advancedOptionButton.getLocationOnScreen(buttonXY);

								// For example, with the button at y 900 and the scroll view at y
								// 200, scrolling by 700 brings the button to the top of the view.
								int distance = buttonXY[1] - scrollXY[1];

								mContentScrollView.smoothScrollBy(0, distance);
							}
						});
					} else {
						advancedOptionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.expand, 0);
						advancedOptions.setVisibility(View.GONE);
					}
				}
			});

			if (mParams == null) {
				// this is a new menu item - so no params were passed in, we just need to create
				// a new menu item that we don't actually attach to the parent menu until the DONE
				// button is pressed
				long pe = NVPrivateUserMenu.createNewAEXS5250Session();
				// mParams are then read from this new native item, so the form is filled from its
				// initial values.
				mNewMenuCppObjRef = new CppObjectReference(pe, false);
				mParams = NVPrivateUserMenu.getMenuParams(pe);
			}

			// Any other length leaves the fields unfilled; index 0 goes to the advanced options
			// identifier rather than a visible field.
			if ((mParams != null) && (mParams.length == 12)) {
				mAdvancedOptions.setIdentifier((String)mParams[0]);
				titleEdit.setText((String)mParams[1]);
				hostEdit.setText((String)mParams[2]);
				Integer port = (Integer)mParams[3];
				if (port > 0) {
					portEdit.setText(port.toString());
				} else {
					// When the state changes, setChecked on the next line fires the listener set
					// above, which rewrites this hint to match the saved SSL flag.
					portEdit.setHint(usesslBox.isChecked() ? "443" : "80");
				}
				usesslBox.setChecked((Boolean)mParams[4]);
				urlEdit.setText((String)mParams[5]);
				urlParamsEdit.setText((String)mParams[6]);
				credentialEdit.setCredentialKey((String)mParams[7]);
				defintionSetEdit.setText((String)mParams[8]);
				programEdit.setText((String)mParams[9]);
				menuEdit.setText((String)mParams[10]);
				currLibEdit.setText((String)mParams[11]);
			}
		} else {
			// Empty or non-numeric text makes Integer.valueOf throw, and the port stays 0, which a
			// later load shows as a hint instead of a number.
			Integer port = 0;
			try {
				Integer val = Integer.valueOf(portEdit.getText().toString());
				if (val != null) {
					port = val;
				}
			} catch (Exception e) {
			}

			// Element order must match the indices read when loading.
			Object[] params = new Object[] {
				mAdvancedOptions.getIdentifier(),
				titleEdit.getText().toString(),
				hostEdit.getText().toString(),
				port,
				usesslBox.isChecked(),
				urlEdit.getText().toString(),
				urlParamsEdit.getText().toString(),
				credentialEdit.getCredentialKey(),
				defintionSetEdit.getText().toString(),
				programEdit.getText().toString(),
				menuEdit.getText().toString(),
				currLibEdit.getText().toString()
			};

			if (mNewMenuCppObjRef != null) {
				NVPrivateUserMenu.setMenuParams(mNewMenuCppObjRef.getCppObject(), params);
				// A new item joins the menu only here, on Done; Cancel leaves it detached.
				NVPrivateUserMenu.putItemInMenu(mMenuPeer, mNewMenuCppObjRef.getCppObject());
			} else {
				NVPrivateUserMenu.setMenuParams(mMenuPeer, params);
			}
		}
	}

	@Override
	protected boolean onEnableAdvancedOptionsEditing() {
		return true;
	}

	@Override
	protected int onGetTitleResId() {
		return R.string.main_menuitemeditor_editaxes_title;
	}

	private class InternalListener
	  implements CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener, CredentialEditText.CredentialEditTextDelegate {

		@Override
		public void onCheckedChanged(CompoundButton button, boolean checked) {
			EditText portEdit = (EditText) mContent.findViewById(R.id.private_menu_edit_axes_port);
			portEdit.setHint(checked ? "443" : "80");
		}

		@Override
		public void onFocusChange(View view, boolean focus) {
			EditText hostEdit = (EditText) mContent.findViewById(R.id.private_menu_edit_axes_host);
			EditText urlEdit = (EditText) mContent.findViewById(R.id.private_menu_edit_axes_url);
			CredentialEditText credentialEdit = (CredentialEditText)mContent.findViewById(R.id.private_menu_edit_axes_credential);
			String credentialKey = credentialEdit.getCredentialKey();

			String host = null;
			if (view == hostEdit) {
				host = hostEdit.getText().toString();
			} else if (view == urlEdit) {
				host = urlEdit.getText().toString();
			}

			// If the host or url has lost focus and we have a credential key then
			// check that they match.
			if ((host != null) && (!focus) && (credentialKey != null) && (credentialKey.length() > 0)) {
				long cred = mMgr.getCredentialByKeyOrPublicIdentifier(credentialKey);
				if ((0 != cred) && (host.length() > 0)) {
					NVCredential.verifyHostMatch(cred, host, true);
				}
			}
		}

		@Override
		public String[] onGetDefaultHosts() {
			EditText hostEdit = (EditText) mContent.findViewById(R.id.private_menu_edit_axes_host);
			EditText urlEdit = (EditText) mContent.findViewById(R.id.private_menu_edit_axes_url);
			return new String[] { hostEdit.getText().toString(), urlEdit.getText().toString() };
		}
	}

	final private int ACTION_DONE = 1;
	final private int ACTION_CANCEL = 2;

	private ViewGroup mContent;
	/**
	 * One listener serves the SSL box, both focus fields and the credential field.
	 */
	private InternalListener mListener = new InternalListener();
	private long mMenuPeer;
	private Object[] mParams;
	/**
	 * Owned by this controller and disposed in onDestroyView.
	 */
	private CredentialManager mMgr = new CredentialManager();
	private CppObjectReference mNewMenuCppObjRef;
}
