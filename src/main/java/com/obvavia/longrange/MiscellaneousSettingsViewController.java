/*
 * Builds an advanced settings page for one server profile, with a switch for accepting any SSL
 * certificate and an action that deletes the profile's local database. The profile handle arrives
 * through onInitSettingsViewController and must be set before onCreateView, which reads it to seed
 * the switch; otherwise the handle is 0. The switch value is written back only when the view is
 * destroyed, and only if the profile still exists, while the delete action runs at once.
 */
package com.obvavia.longrange;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvavia.ObjectUtil;
import com.obvavia.ui.UIUtil;
import com.obvavia.ui.ViewController;

public class MiscellaneousSettingsViewController extends ViewController implements SettingsView.ViewControllerInterface
	{
	private static final int ITEM_ALL_ANY_SSL_CERT = 1;
	private static final int ITEM_DELETE_LOCALDB = 2;

	private SettingsView mSettingsView;
	private long mServerProfile;

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container)
		{
		setTitle(R.string.main_settings_sectiontitle_advanced);

		SettingsView settingsView = new SettingsView(getContext());

		final int section = 0;
		settingsView.addSectionHeader(section, R.string.main_settings_sectiontitle_advanced);

		settingsView.addItem(ITEM_ALL_ANY_SSL_CERT, null, 0, R.string.main_serverprofiles_text_allowanysslcert, R.string.main_serverprofiles_text_allowanysslcert_secondary, null, SettingsView.ValueType.BOOLEAN, null, Boolean.valueOf(NVServerProfile.getAllowAnySSLCert(mServerProfile)), true)
			.setShowSecondaryTextAnyway(true);

		settingsView.addItem(ITEM_DELETE_LOCALDB, null, 0, R.string.main_serverprofiles_text_deletelocaldb, R.string.blank, null, SettingsView.ValueType.ACTION, null, new SettingsView.ActionHandler()
			{
			@Override
			public void onRunAction(final SettingsView parent, final SettingsView.SettingsItem item)
				{
				NVServerProfile.deleteLocalDB(mServerProfile);
				UIUtil.showMessage(R.string.main_devsettings_text_deletelocaldb_okmessage);
				}
			}, true);

		mSettingsView = settingsView;
		return mSettingsView;
		}

	@Override
	public void onInitSettingsViewController(SettingsView parent, SettingsView.SettingsItem item)
		{
		// The item's data is expected to be a Long profile handle.
		mServerProfile = ((Long)item.getData()).longValue();
		}

	@Override
	protected void onDestroyView()
		{
		// Because the value is written back on destroy, toggling the switch has no effect on the
		// profile until the page closes.
		if (NVServerProfile.exists(mServerProfile))
			{
			NVServerProfile.setAllowAnySSLCert(mServerProfile, mSettingsView.getItemByID(ITEM_ALL_ANY_SSL_CERT).getBooleanValue());
			}
		mSettingsView = ObjectUtil.dispose(mSettingsView);
		}
	}
