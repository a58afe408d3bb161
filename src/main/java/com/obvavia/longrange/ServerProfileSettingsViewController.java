/*
 * Edits one server profile, held as a native handle, by building a SettingsView from the
 * NVServerProfile getters and writing the rows back when the view is torn down. The handle comes
 * through onInitSettingsViewController: it is either the data of the row that opened this screen,
 * or a profile newly put into mNewServerProfile when that data is null. Remote profiles get
 * server, SSL, port and schema rows plus four drill-downs to sub-controllers; local profiles show
 * only the name row. Nothing is saved while editing. onDestroyView copies each row that exists
 * back, unless the profile was deleted through the action menu. The parent uses
 * wasNewServerProfileCreated and clearNewServerProfileRef to pick up a created profile.
 */
package com.obvavia.longrange;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvavia.EventInfo;
import com.obvavia.ObjectUtil;
import com.obvavia.ReferenceToNativeObject;
import com.obvavia.longrange.SettingsView.SettingsItem;
import com.obvavia.longrange.SettingsView.ValueHandler;
import com.obvavia.longrange.SettingsView.ValueType;
import com.obvavia.ui.ActionItem;
import com.obvavia.ui.ActionItemList;
import com.obvavia.ui.CommonDialog;
import com.obvavia.ui.ViewController;

public class ServerProfileSettingsViewController extends
		ViewController implements SettingsView.ViewControllerInterface
{
	/**
	 * Row IDs are passed to addItem and reused as lookup keys in onDestroyView, so each must be
	 * distinct. ACTION_DELETE lives in the separate action list, so sharing the value 1 with
	 * ITEM_PROFILENAME does not clash.
	 */
	private static final int ITEM_OBVAVIA = 7;
	private static final int ITEM_IBM_I = 6;
	private static final int ITEM_SCHEMA_NAME = 5;
	private static final int ITEM_SERVER_PORT = 4;
	private static final int ITEM_USE_SSL = 3;
	private static final int ITEM_SERVERNAME = 2;
	private static final int ITEM_PROFILENAME = 1;
	private static final int ACTION_DELETE = 1;
	private static final int ITEM_DOCSERVER = 8;
	private static final int ITEM_MISC = 9;
	/**
	 * Handle of the profile being edited. onCreateView, onDestroyView and the delete dialog all
	 * read it, so onInitSettingsViewController must set it first.
	 */
	private long mServerProfile;
	private SettingsView mSettingsView;
	/**
	 * Non-null only while this controller holds a profile it created itself. It stays set until
	 * the parent calls clearNewServerProfileRef.
	 */
	private final ReferenceToNativeObject mNewServerProfile = ReferenceToNativeObject.createNull();
	private final ActionItemList mActions = new ActionItemList();
	/**
	 * Handler and sub-controllers are created once and reused each time the view is rebuilt.
	 */
	private final ServerPortValueHandler mServerPortValueHandler = new ServerPortValueHandler();
	private final ObvaviaSettingsViewController mObvaviaSettingsViewController = new ObvaviaSettingsViewController();
	private final IBMISettingsViewController mIBMISettingsViewController = new IBMISettingsViewController();
	private final DocumentServerSettingsViewController mDocumentServerSettingsViewController = new DocumentServerSettingsViewController();
	private final MiscellaneousSettingsViewController mMiscSettingsSettingsViewController = new MiscellaneousSettingsViewController();

	public ServerProfileSettingsViewController()
	{
		mActions.add(new ActionItem(ACTION_DELETE, R.string.main_serverprofiles_cmd_delete_short));
	}

	public long getServerProfile()
	{
		return mServerProfile;
	}

	public void clearNewServerProfileRef()
	{
		mNewServerProfile.setToNull();
	}

	public boolean wasNewServerProfileCreated()
	{
		return !mNewServerProfile.isNull();
	}

	@Override public void onInitSettingsViewController(SettingsView settingsview, SettingsItem modelItem)
	{
		// Row data is null for the parent's "create new profile" row and a Long handle for an
		// existing profile row.
		final Long nvServerProfile = (Long) modelItem.getData();
		if (nvServerProfile == null)
		{
			// mServerProfile is then taken from whatever this call left in mNewServerProfile.
			NVServerProfile.newLocalProfileIfAllLocalProfiles(mNewServerProfile);
			mServerProfile = mNewServerProfile.nativeObject();
		}
		else
		{
			mServerProfile = nvServerProfile;
		}
	}

	@Override protected View onCreateView(LayoutInflater inflater, ViewGroup container)
	{
		setTitle(R.string.main_serverprofiles_title);

		SettingsView settingsview = new SettingsView(getContext());
		mSettingsView = settingsview;

		settingsview.addSectionHeader(0, R.string.main_serverprofiles_sectiontitle_profilename);
		settingsview.addItem(ITEM_PROFILENAME, null, 0,
				R.string.main_serverprofiles_text_profilename,
				R.string.main_serverprofiles_text_profilename_secondary, null, ValueType.TEXT, null, NVServerProfile.getProfileName(mServerProfile), true);

		// Local profiles have no server details, so only the profile name row is built for them.
		if (!NVServerProfile.getIsLocal(mServerProfile))
		{
			settingsview.addSectionHeader(0, R.string.main_serverprofiles_sectiontitle_serverdetails);
			settingsview.addItem(ITEM_SERVERNAME, null, 0,
					R.string.main_serverprofiles_text_servername,
					R.string.main_serverprofiles_text_servername_secondary, null, ValueType.TEXT, null, NVServerProfile.getServer(mServerProfile), true);

			settingsview.addItem(ITEM_USE_SSL, null, 0,
					R.string.main_serverprofiles_text_usessl,
					R.string.main_serverprofiles_text_usessl_secondary, null, ValueType.BOOLEAN, null, NVServerProfile.getUseSSL(mServerProfile), true);

			// The port row uses mServerPortValueHandler, so a stored port of 0 is displayed as an
			// empty field.
			settingsview.addItem(ITEM_SERVER_PORT, null, 0,
					R.string.main_serverprofiles_text_serverport,
					R.string.main_serverprofiles_text_serverport_secondary, null, ValueType.NUMBER_WHOLE, mServerPortValueHandler, NVServerProfile.getPort(mServerProfile), true);

			settingsview.addSectionHeader(0, R.string.main_serverprofiles_sectiontitle_advancedsettings);

			settingsview.addItem(ITEM_SCHEMA_NAME, null, 0,
					R.string.main_serverprofiles_text_schemaname,
					R.string.main_serverprofiles_text_schemaname_secondary, null, ValueType.TEXT, null, NVServerProfile.getApplicationSchema(mServerProfile), true);

			// Drill-down rows carry the profile handle as item data, so each sub-controller works
			// on the same profile as this screen.
			settingsview.addItem(ITEM_IBM_I, mServerProfile, 0,
					R.string.main_serverprofiles_text_ibmi,
					R.string.main_serverprofiles_text_ibmi_secondary, null, ValueType.DRILLDOWN, null, mIBMISettingsViewController, true);

			settingsview.addItem(ITEM_OBVAVIA, mServerProfile, 0,
					R.string.main_serverprofiles_text_obvavia,
					R.string.main_serverprofiles_text_obvavia_secondary, null, ValueType.DRILLDOWN, null, mObvaviaSettingsViewController, true);

			settingsview.addItem(ITEM_DOCSERVER, mServerProfile, 0,
					R.string.main_serverprofiles_text_docserver,
					R.string.main_serverprofiles_text_docserver_secondary, null, ValueType.DRILLDOWN, null, mDocumentServerSettingsViewController, true);

			settingsview.addItem(ITEM_MISC, mServerProfile, 0,
					R.string.main_settings_sectiontitle_advanced,
					R.string.main_settings_sectiontitle_advanced, null, ValueType.DRILLDOWN, null, mMiscSettingsSettingsViewController, true);

		}

		return mSettingsView;
	}

	private void deleteServerProfile()
	{
		CommonDialog.OnDismissListener listener = new CommonDialog.OnDismissListener()
		{
			@Override public void onDismiss(CommonDialog dialog, EventInfo eventInfo, CommonDialog.ButtonItem buttonClicked)
			{
				// Deletes only on YES, then leaves the screen. Because the profile no longer
				// exists, the exists check in onDestroyView then skips every write-back.
				if (buttonClicked == CommonDialog.BUTTON_YES)
				{
					NVServerProfile.deleteProfile(mServerProfile);
					popViewController();
				}
			}
		};
		CommonDialog.askYesNo(getContext(), R.string.main_serverprofiles_prompt_deleteprofile, listener);
	}

	@Override protected void onActionSelected(ActionItem actionItem)
	{
		// Action IDs other than ACTION_DELETE are ignored.
		switch (actionItem.getID())
		{
			case ACTION_DELETE:
				deleteServerProfile();
				break;
		}
	}

	@Override protected void onDestroyView()
	{
		// A profile deleted through the action menu must not be written to, so the whole
		// write-back is skipped.
		if (NVServerProfile.exists(mServerProfile))
		{
			SettingsView settingsView = mSettingsView;

			// Each row is looked up and null-checked, because local profiles never built the
			// server and schema rows.
			if (settingsView.getItemByID(ITEM_PROFILENAME) != null)
			{
				NVServerProfile.setProfileName(mServerProfile, settingsView.getItemByID(ITEM_PROFILENAME).getStringValue());
			}

			if (settingsView.getItemByID(ITEM_SERVERNAME) != null)
			{
				NVServerProfile.setServer(mServerProfile, settingsView.getItemByID(ITEM_SERVERNAME).getStringValue());
			}

			if (settingsView.getItemByID(ITEM_USE_SSL) != null)
			{
				NVServerProfile.setUseSSL(mServerProfile, settingsView.getItemByID(ITEM_USE_SSL).getBooleanValue());
			}

			if (settingsView.getItemByID(ITEM_SERVER_PORT) != null)
			{
				// The port is read as an int. An empty field shown for a zero port therefore goes
				// back through getIntValue.
				NVServerProfile.setPort(mServerProfile, settingsView.getItemByID(ITEM_SERVER_PORT).getIntValue());
			}

			if (settingsView.getItemByID(ITEM_SCHEMA_NAME) != null)
			{
				NVServerProfile.setApplicationSchema(mServerProfile, settingsView.getItemByID(ITEM_SCHEMA_NAME).getStringValue());
			}
		}
		mSettingsView = ObjectUtil.dispose(mSettingsView);
	}

	@Override protected ActionItemList onGetActions()
	{
		return mActions;
	}

	private class ServerPortValueHandler implements ValueHandler
	{
		/**
		 * Examples: null gives "", 0 gives "", and 8080 gives "8080".
		 */
		@Override public String getDisplayText(Object value)
		{
			String text = (value == null || value.equals(0)) ? "" : value.toString();
			return text;
		}

		@Override public Object valueOnBeginEdit(Object value)
		{
			// Editing starts from the display text, so a zero port opens as an empty input rather
			// than "0".
			return getDisplayText(value);
		}

		@Override public boolean isValid(Object value)
		{
			// Any entered value is accepted here.
			return true;
		}

		@Override public boolean shouldHideInputText()
		{
			return false;
		}

		/**
		 * No reaction to checking, and touches are not consumed.
		 */
		@Override public void onChecked(boolean isChecked)
		{
		}

		@Override public boolean onTouch()
		{
			return false;
		}
	}
}
