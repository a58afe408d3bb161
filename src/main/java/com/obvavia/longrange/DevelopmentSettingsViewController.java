/*
 * Builds a developer settings screen out of SettingsView sections and items, and writes the
 * toggles back to ApplicationSettings when the view is destroyed. Some items are added only when
 * NVBuiltinConfiguration or the current server profile allow them. The item ids link creation to
 * onDestroyView, which looks up each id and saves only the items it finds. ACTION items pass an
 * ActionHandler as their value, and the DRILLDOWN item passes a child controller. mSettingsView
 * holds the view from creation until it is disposed in onDestroyView.
 */
package com.obvavia.longrange;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obvavia.Application;
import com.obvavia.ObjectUtil;
import com.obvavia.io.FileUtil;
import com.obvavia.longrange.SettingsView.ActionHandler;
import com.obvavia.longrange.SettingsView.SettingsItem;
import com.obvavia.longrange.SettingsView.ValueType;
import com.obvavia.ui.UIUtil;
import com.obvavia.ui.ViewController;

import java.io.File;

public class DevelopmentSettingsViewController extends ViewController implements SettingsView.ViewControllerInterface {

	// ------------------------------------------------------------------------
	// Private constants
	// ------------------------------------------------------------------------
	private static final int	ITEM_DEBUG_MODE						= 1;
	/**
	 * Ids must be unique within the view; the web-cache and local-DB ids are actions whose values
	 * are never read back.
	 */
	private static final int	ITEM_DEV_CONSOLE					= 2;
	private static final int	ITEM_VISUALLANSA_DEBUG				= 3;
	private static final int	ITEM_CLEAR_WEB_CACHE				= 4;
	private static final int	ITEM_NOT_LOADING_INITIAL_FORM		= 5;
	private static final int 	ITEM_DELETE_LOCALDB 				= 6;
	private static final int	ITEM_SHOW_PROFILELIST				= 7;

	// ------------------------------------------------------------------------
	// Private data
	// ------------------------------------------------------------------------
    private SettingsView 	mSettingsView;
    
	// ------------------------------------------------------------------------
	// Private classes
	// ------------------------------------------------------------------------    
    private class ClearWebCacheAction implements SettingsView.ActionHandler {
		/**
		 * Clears the WebView cache, history and SSL preferences, deletes the two named WebView
		 * databases, and on older OS versions also removes the WebView database directory before
		 * confirming with a message.
		 */
		@Override
		public void onRunAction(SettingsView view, SettingsItem item) {
			// A temporary WebView is created only to reach the clear methods; clearCache(true)
			// removes disk files as well as memory.
			WebView webView = new WebView(getContext());
			webView.clearCache(true);
			webView.clearHistory();
			webView.clearSslPreferences();
			getContext().deleteDatabase("webview.db");
			getContext().deleteDatabase("webviewCache.db");

			// The directory is deleted only when getOSVersion reports below 19.
			if (Application.getOSVersion() < 19) {
				FileUtil.deleteFileIgnoreErrors(new File(Application.getWebViewDataBaseDir()));
			}
			UIUtil.showMessage(R.string.main_devsettings_text_clearwebcache_okmessage);
		}
    }
	// ------------------------------------------------------------------------
	// Overriden methods
	// ------------------------------------------------------------------------
	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		// The title is set before any content is built.
		setTitle(R.string.main_devsettings_title);
		
        SettingsView 	settingsView 	= new SettingsView(getContext());
		// Created on every build but used only if the visual debugging item is added.
		OBVAVIADebugSettingsViewController 
						debugViewCtrl	= new OBVAVIADebugSettingsViewController();

		settingsView.addSectionHeader(
			/* order 	*/0, 
			/* title 	*/R.string.main_devsettings_sectiontitle_debugging);		

		// The debug toggle is optional, so onDestroyView has to cope with it being absent.
		if (NVBuiltinConfiguration.showDebugModeConfigItem()) {
		    settingsView.addItem(
			    /* id		*/ITEM_DEBUG_MODE,
			    /* icon		*/null,
			    /* order	*/0, 
			    /* title	*/R.string.main_devsettings_text_debugmode,
			    /* subtitle */R.string.main_devsettings_text_debugmode_secondary,
			    /* rhsImage */null,
			    /* type		*/ValueType.BOOLEAN,
			    /* handler	*/null,
			    /* value	*/ApplicationSettings.isDebugMode(),
			    /* modifyable*/ true);
		}
	    // The console toggle is always added, and its subtitle reuses its title string.
	    settingsView.addItem(
		    /* id			 */ITEM_DEV_CONSOLE,
		    /* icon			 */null,
		    /* order		*/0, 
		    /* title		*/R.string.main_devsettings_text_consoleenabled,
		    /* subtitle     */R.string.main_devsettings_text_consoleenabled,
		    /* rhsImage		*/null,
		    /* type			*/ValueType.BOOLEAN,
		    /* handler		*/null,
		    /* value		*/ApplicationSettings.isConsoleEnabled(),
		    /* modifyable	*/ true);
		
		// A DRILLDOWN item carries the child controller as its value.
		if (NVBuiltinConfiguration.showVisualOBVAVIADebuggingConfigItem()) {
		    settingsView.addItem(
			    /* id		*/ITEM_VISUALLANSA_DEBUG,
			    /* icon		*/null,
			    /* order	*/0, 
			    /* title	*/R.string.main_devsettings_text_vldebugging,
			    /* subtitle */R.string.main_devsettings_text_vldebugging_secondary,
			    /* rhsImage */null,
			    /* type		*/ValueType.DRILLDOWN,
			    /* handler	*/null,
			    /* value	*/debugViewCtrl,
			    /* modifyable*/ true);
		}
		
		settingsView.addSectionHeader(
			/* order 	*/0, 
			/* title 	*/R.string.main_devsettings_sectiontitle_web);		
		
	    // For ACTION items the handler argument is null and the action object is passed as the
	    // value.
	    settingsView.addItem(
		    /* id		*/ITEM_CLEAR_WEB_CACHE,
		    /* icon		*/null,
		    /* order	*/0, 
		    /* title	*/R.string.main_devsettings_text_clearwebcache,
		    /* subtitle */R.string.blank,
		    /* rhsImage */null,
		    /* type		*/ValueType.ACTION,
		    /* handler	*/null,
		    /* value	*/new ClearWebCacheAction(),
		    /* modifyable*/ true);		

		settingsView.addSectionHeader(
			/* order 	*/0, 
			/* title 	*/R.string.main_settings_sectiontitle_advanced);
		// Suppress the automatic form load after the user has explicitly closed forms
	    settingsView.addItem(
	    	/* id			*/ITEM_NOT_LOADING_INITIAL_FORM,
	    	/* icon			*/null,
	    	/* order		*/0,
	    	/* title		*/R.string.main_devsettings_text_suppressinitialformload,
	    	/* subtitle		*/R.string.blank,
	    	/* rhsImage		*/null,
	    	/* type			*/ValueType.BOOLEAN,
	    	/* handler		*/null,
	    	/* value		*/ApplicationSettings.shouldSuppressAutoFormLoadAfterExplicitClose(),
	    	/* modifyable	*/true);
	    
		// The local database section and the profile-list toggle appear only for a local current
		// profile.
		if (NVServerProfile.isCurrentProfileLocal()) {
			settingsView.addSectionHeader(
				/* order 	*/0, 
				/* title 	*/R.string.main_devsettings_sectiontitle_localdb);			

			settingsView.addItem(
				/* id		*/ITEM_DELETE_LOCALDB,
				/* icon		*/null,
				/* order	*/0, 
				/* title	*/R.string.main_serverprofiles_text_deletelocaldb,
				/* subtitle */R.string.blank,
				/* rhsImage */null,
				/* type		*/ValueType.ACTION,
				/* handler	*/null,
				/* value	*/new ActionHandler() {
					// Deletes the current profile's local database, then shows a confirmation
					// message.
					@Override
					public void onRunAction(SettingsView view, SettingsItem item) {
						NVServerProfile.deleteCurrentProfileLocalDB();
						UIUtil.showMessage(R.string.main_devsettings_text_deletelocaldb_okmessage);
					}
				},
				/* modifyable*/ true);

			// Nested inside the local-profile check, so both conditions must hold for the
			// profile-list toggle to appear.
			if (!NVBuiltinConfiguration.allowConfigureProfiles()) {
				settingsView.addSectionHeader(
					/* order 	*/0, 
					/* title 	*/R.string.main_devsettings_sectiontitle_localprofiles);

				settingsView.addItem(
				    /* id		*/ITEM_SHOW_PROFILELIST,
				    /* icon		*/null,
				    /* order	*/0, 
				    /* title	*/R.string.main_devsettings_text_showprofilelist,
				    /* subtitle */R.string.blank,
				    /* rhsImage */null,
				    /* type		*/ValueType.BOOLEAN,
				    /* handler	*/null,
				    /* value	*/ApplicationSettings.getShowProfileList(),
				    /* modifyable*/ true);
			}
			
			// A blank header closes the local section.
			settingsView.addSectionHeader( /* order */0, /* title */R.string.blank);
		}
		
		// Stored so onDestroyView can read the edited values.
		mSettingsView = settingsView;
		return mSettingsView;
	}
	
	@Override
	protected void onDestroyView() {
		// Values are saved only here, so toggles changed in the UI take effect when the view is
		// torn down; even the always-present console item goes through the same null check.
		SettingsView settingsView = mSettingsView;

		// Items that were not added to the view are skipped
		if (settingsView.getItemByID(ITEM_DEBUG_MODE) != null)
			ApplicationSettings.setDebugMode(settingsView.getItemByID(ITEM_DEBUG_MODE).getBooleanValue());
		if (settingsView.getItemByID(ITEM_DEV_CONSOLE) != null)
			ApplicationSettings.setConsoleEnabled(settingsView.getItemByID(ITEM_DEV_CONSOLE).getBooleanValue());
		if (settingsView.getItemByID(ITEM_NOT_LOADING_INITIAL_FORM) != null)
			ApplicationSettings.setSuppressAutoFormLoadAfterExplicitClose(settingsView.getItemByID(ITEM_NOT_LOADING_INITIAL_FORM).getBooleanValue());
		if (settingsView.getItemByID(ITEM_SHOW_PROFILELIST) != null) {
			ApplicationSettings.setShowProfileList(settingsView.getItemByID(ITEM_SHOW_PROFILELIST).getBooleanValue());
		}
		// Releases the view and assigns dispose's result back to the field.
		mSettingsView = ObjectUtil.dispose(mSettingsView);
	}
	
	/**
	 * This controller needs no data from a parent settings item.
	 */
	@Override
	public void onInitSettingsViewController(SettingsView settingsView, SettingsItem settingsItem) {
	}
}
