/*
 * Edits one server profile's document-server user profile and password, and shows its services
 * provider URL read-only. The profile handle arrives through onInitSettingsViewController from the
 * parent item's data, so that call must come before onCreateView, which reads the values through
 * NVServerProfile. onDestroyView writes the two text values back only if the profile still exists,
 * then disposes the view.
 */
package com.obvavia.longrange;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvavia.ObjectUtil;
import com.obvavia.ReferenceToNativeObject;
import com.obvavia.longrange.SettingsView.SettingsItem;
import com.obvavia.longrange.SettingsView.ValueType;
import com.obvavia.ui.ViewController;

public class DocumentServerSettingsViewController extends ViewController implements SettingsView.ViewControllerInterface {

	// ------------------------------------------------------------------------
	// Private constants
	// ------------------------------------------------------------------------
	private static final int ITEM_USERPROFILE = 1;
	/**
	 * Ids link the created items to the lookups in onDestroyView; ITEM_SERVERNAME is display-only
	 * and never read back.
	 */
	private static final int ITEM_PASSWORD = 2;
	private static final int ITEM_SERVERNAME = 3;
	
	// ------------------------------------------------------------------------
	// Private data
	// ------------------------------------------------------------------------
	private long	mServerProfile;
	private SettingsView 
					mSettingsView;
	/**
	 * One handler instance is reused for the password item every time the view is built.
	 */
	private final PasswordSettingsValueHandler
					mPasswordValueHandler 			= new PasswordSettingsValueHandler();
	
	// ------------------------------------------------------------------------
	// Overriden methods
	// ------------------------------------------------------------------------
	@Override
	public void onInitSettingsViewController(SettingsView settingsView, SettingsItem settingsItem) {
		// The parent item's data must be a non-null Long: null unboxes into a NullPointerException
		// and any other type throws ClassCastException.
		mServerProfile = (Long)settingsItem.getData();
	}
	
	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		setTitle(R.string.main_docserversettings_title);
		
        SettingsView 	settingsView 	= new SettingsView(getContext());
		
		settingsView.addSectionHeader(
			/* order 	*/0, 
			/* title 	*/R.string.main_docserversettings_sectiontitle_userprofile);

		settingsView.addItem(
		    /* id		*/ITEM_USERPROFILE,
		    /* icon		*/null,
		    /* order	*/0, 
		    /* title	*/R.string.main_docserversettings_text_userprofile,
		    /* subtitle */R.string.main_docserversettings_text_userprofile_secondary,
		    /* rhsImage */null,
		    /* type		*/ValueType.TEXT,
		    /* handler	*/null,
		    /* value	*/ NVServerProfile.getDocumentServerUserProfile(mServerProfile),
		    /* modifyable*/ true);		

		// Unlike the user-profile item, the password item goes through mPasswordValueHandler.
		settingsView.addItem(
			    /* id		*/ITEM_PASSWORD,
			    /* icon		*/null,
			    /* order	*/0, 
			    /* title	*/R.string.main_docserversettings_text_password,
			    /* subtitle */R.string.main_docserversettings_text_password_secondary,
			    /* rhsImage */null,
			    /* type		*/ValueType.TEXT,
			    /* handler	*/mPasswordValueHandler,
			    /* value	*/ NVServerProfile.getDocumentServerUserPassword(mServerProfile),
			    /* modifyable*/ true);		
		
		settingsView.addSectionHeader(
				/* order 	*/0, 
				/* title 	*/R.string.main_docserversettings_sectiontitle_serverdetails);
		
		// A native settings reference built from the profile, with a null first argument, used
		// only to read the provider URL.
		ReferenceToNativeObject serverwideSettings = NVServerwideSettings.createWithServerProfile(null, mServerProfile);
		// The URL is the title of a non-editable item with an empty subtitle and value.
		settingsView.addItem(
			    /* id		*/ITEM_SERVERNAME,
			    /* icon		*/null,
			    /* order	*/0, 
			    /* title	*/NVServerwideSettings.getServicesProviderUrl(serverwideSettings.nativeObject()),
			    /* subtitle */"",
			    /* rhsImage */null,
			    /* type		*/ValueType.TEXT,
			    /* handler	*/null,
			    /* value	*/"",
			    /* modifyable*/ false);
		// The native reference is released once the URL string has been read; the view keeps only
		// the string.
		serverwideSettings.setToNull();
		
		mSettingsView = settingsView;
		return mSettingsView;
	}
	
	@Override
	protected void onDestroyView() {
		SettingsView settingsView = mSettingsView;
		// Both text items are always added, so the lookups return items; the write is skipped if
		// the profile was deleted while the screen was open.
		if (NVServerProfile.exists(mServerProfile)) {
			NVServerProfile.setDocumentServerUserProfile(mServerProfile, settingsView.getItemByID(ITEM_USERPROFILE).getStringValue());
			NVServerProfile.setDocumentServerUserPassword(mServerProfile, settingsView.getItemByID(ITEM_PASSWORD).getStringValue());
		}
		mSettingsView = ObjectUtil.dispose(mSettingsView);
	}
}
