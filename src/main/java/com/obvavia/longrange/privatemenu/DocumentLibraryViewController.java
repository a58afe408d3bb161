/*
 * Edits one document library entry of a private user menu through two tabs: options and advanced
 * options. The entry's settings travel as an 8-element array: identifier, title, URL, folder,
 * keep-open flag, credential key, per-credential flag and local root folder.
 * modelViewAdapter(true) fills the fields from that array, and modelViewAdapter(false) writes the
 * fields back when Done is pressed. With null params, a new native entry is created for its
 * defaults and is inserted into the menu at mMenuPeer on Done. This controller creates both the
 * CredentialManager and the native reference, and disposes them in onDestroyView.
 */
package com.obvavia.longrange.privatemenu;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TabHost;

import com.obvavia.AppResourceManager;
import com.obvavia.CppObjectReference;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.longrange.CredentialManager;
import com.obvavia.longrange.NVCredential;
import com.obvavia.longrange.NVPrivateUserMenu;
import com.obvavia.longrange.R;
import com.obvavia.ui.Toolbar;

public class DocumentLibraryViewController extends DialogViewController 
{
	public DocumentLibraryViewController( long menuPeer, Object[] params)  
	{
		mMenuPeer = menuPeer;
		mParams = params;
	}
	
	// override
	@Override
	protected void onAction(int tag) 
	{
		// Done copies the view into the model before closing, while Cancel closes without writing.
		if( tag == ACTION_DONE )
		{
			modelViewAdapter(false);
			popViewController();
		}
		else if( tag == ACTION_CANCEL )
		{
			popViewController();
		}
		// super.onAction runs for every tag, so the gear button (tag 0) reaches the base class.
		super.onAction(tag);
	}

	@Override
	protected View onGetContentView(LayoutInflater inflater) 
	{
		mContent = inflater.inflate( R.layout.private_menu_edit_doclib, null );
		
		TabHost tabHost = (TabHost)mContent.findViewById( R.id.private_menu_edit_doclib_tabhost );
		
		tabHost.setup();
		tabHost.setCurrentTab(0);

		TabHost.TabSpec tab1 = tabHost.newTabSpec( "tag1" );
		tab1.setContent( R.id.private_menu_edit_doclib_tab1_options);
		tab1.setIndicator( AppResourceManager.getString( R.string.main_menuitemeditor_website_tab_options_title ));
		tabHost.addTab(tab1);
		
		TabHost.TabSpec tab2 = tabHost.newTabSpec( "tag2" );
		tab2.setContent( R.id.private_menu_edit_doclib_tab2_advanced_options);
		tab2.setIndicator(AppResourceManager.getString( R.string.main_menuitemeditor_doclib_advancedoptions_label ));
		tabHost.addTab(tab2);
		
		// Must run after mContent is inflated, because modelViewAdapter looks up every field in
		// it.
		modelViewAdapter(true);
		
		ScrollView scrollView = new ScrollView( getContext() );
		scrollView.addView(mContent);
		return scrollView;
	}
	
	// override
	@Override
	protected Toolbar.ButtonItem[] onGetToolbarItems() 
	{
		return new Toolbar.ButtonItem[] 
		                    { 
				new Toolbar.ButtonItem( ACTION_DONE, R.string.main_cmd_done, 0, HorizontalAlignment.LEFT ),
				new Toolbar.ButtonItem( ACTION_CANCEL, R.string.main_cmd_cancel, 0, HorizontalAlignment.LEFT ),
		}; 
	
	}
	
	@Override
	protected void onDestroyView() 
	{
		// The manager is always disposed. The native reference exists only when a new entry was
		// created.
		mMgr.dispose();
		if( mNewMenuCppObjRef != null )
			mNewMenuCppObjRef.dispose();
		super.onDestroyView();
	}

	// private method
	private void modelViewAdapter( boolean isModel2View )
	{
		EditText      title         =  (EditText)     mContent.findViewById( R.id.private_menu_edit_doclib_title );
		EditText      url           =  (EditText) 	 mContent.findViewById( R.id.private_menu_edit_doclib_url );
		EditText      folder        =  (EditText) 	 mContent.findViewById( R.id.private_menu_edit_doclib_folder );
		CheckBox      keepOpen      =  (CheckBox) 	 mContent.findViewById( R.id.private_menu_edit_doclib_keepopen );
		CredentialEditText credential   =  (CredentialEditText)mContent.findViewById( R.id.private_menu_edit_doclib_credential );
		CheckBox      usePerCredential =  (CheckBox)mContent.findViewById( R.id.private_menu_edit_doclib_percredential );
		EditText      localRootFolder   = (EditText) 	 mContent.findViewById( R.id.private_menu_edit_doclib_localrootfolder );

		
		if( isModel2View )
		{
			// The credential field takes its default host from the URL, and leaving the URL field
			// checks it against the chosen credential.
			credential.setDelegate(mListener);
			credential.setCredentialType(CredentialManager.CredentialType.CREDENTIAL_TYPE_IBMI);
			credential.setCredentialManager(mMgr);
			url.setOnFocusChangeListener(mListener);
			url.setHint("http://");
			
			// Null params means a new entry: a native document library is created and its default
			// params are read back for display.
			if( mParams == null )
			{
				long cppObj = NVPrivateUserMenu.createNewDocumentLibrary();
				mNewMenuCppObjRef = new CppObjectReference(cppObj, false);
				mParams = NVPrivateUserMenu.getMenuParams(cppObj);
			}
			
			// Fields are filled only when exactly 8 values arrive. Any other count leaves them
			// empty, and the identifier keeps its default.
			if( mParams != null && mParams.length == 8 )
			{
				mAdvancedOptions.setIdentifier( (String)mParams[0] );
				title.setText( 				  (String)mParams[1] );
				url.setText(				  (String)mParams[2] );
				folder.setText(				  (String)mParams[3] );
				keepOpen.setChecked( 		  (Boolean)mParams[4] );
				credential.setCredentialKey(  (String)mParams[5]);
				usePerCredential.setChecked(  (Boolean)mParams[6] );
				localRootFolder.setText( 	  (String)mParams[7] );
			}
		}
		else  // view to model
		{
			// The index order here must match the read path above, since both sides use fixed
			// positions 0 to 7.
			Object[] params = new Object[8];
			params[0] = mAdvancedOptions.getIdentifier();
			params[1] = title.getText().toString();
			params[2]   = url.getText().toString();
			params[3] = folder.getText().toString();
			params[4] = keepOpen.isChecked();
			params[5] = credential.getCredentialKey();  
			params[6] = usePerCredential.isChecked();
			params[7] = localRootFolder.getText().toString();
			
			// A new entry gets its params and is then put into the menu at mMenuPeer. An existing
			// entry is updated through mMenuPeer itself.
			if( mNewMenuCppObjRef != null )
			{
				NVPrivateUserMenu.setMenuParams( mNewMenuCppObjRef.getCppObject(), params );
				NVPrivateUserMenu.putItemInMenu(mMenuPeer,  mNewMenuCppObjRef.getCppObject());
			}
			else
				NVPrivateUserMenu.setMenuParams( mMenuPeer, params );
		}
	}
	// private class
	private class InternalListener implements View.OnFocusChangeListener, CredentialEditText.CredentialEditTextDelegate
	{
		
		@Override
		public String[] onGetDefaultHosts() 
		{
			// Offers the current URL text as the only default host.
			EditText url = (EditText)     mContent.findViewById( R.id.private_menu_edit_doclib_url );
			return new String[] { url.getText().toString()};
		}
		
		@Override
		public void onFocusChange(View view, boolean hasFocus) 
		{
			EditText url = (EditText)     mContent.findViewById( R.id.private_menu_edit_doclib_url );
			CredentialEditText credential = (CredentialEditText)mContent.findViewById( R.id.private_menu_edit_doclib_credential );
			
			String credentialKey = credential.getCredentialKey();
			// Only the URL field losing focus leads to a host check.
			String urlString = view == url ? url.getText().toString() : null;
			
			if( hasFocus == false && urlString != null )
			{
				if( credentialKey != null && credentialKey.length() > 0 )
				{
					// The check needs a non-empty key that resolves to a non-zero handle, plus a
					// non-empty URL.
					long credentialPeer = mMgr.getCredentialByKeyOrPublicIdentifier( credentialKey );
					if( credentialPeer != 0L )
					{
						if( urlString.length() > 0 )
							NVCredential.verifyHostMatch(credentialPeer, urlString, true);
					}
				}
			}
		}
	} // inner class
	
	// ui
	@Override
	protected boolean onEnableAdvancedOptionsEditing() 
	{
		return true;
	}

	@Override
	protected int onGetTitleResId() 
	{
		return R.string.main_menuitemeditor_editdoclib_title;
	}

	// private variable
	// Action
	private final int ACTION_DONE = 1;
	/**
	 * Tags 1 and 2 stay clear of the base class's tag 0.
	 */
	private final int ACTION_CANCEL = 2;
	// ui
	private View mContent;
	// delegate
	private InternalListener mListener = new InternalListener();
	// credential 
	private CredentialManager mMgr = new CredentialManager();
	// params
	private long  mMenuPeer = 0;
	private Object[] mParams;
	/**
	 * Non-null only when this controller created a new entry.
	 */
	CppObjectReference mNewMenuCppObjRef;
}
