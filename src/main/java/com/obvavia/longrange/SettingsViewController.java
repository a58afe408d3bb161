/*
 * Top-level settings screen: it lists server profiles sorted by name, shows fixed support and tool
 * rows, and tracks one target profile. onCreateView loads every profile and picks the target: the
 * currently selected profile, or else the first in name order, kept from an earlier build if still
 * set. InternalListener moves the target on user taps, refreshes or removes a profile row when the
 * shared profile editor is dismissed, and opens the credential picker. onDestroyView snapshots the
 * target into ResultInfo for getResult; dispose clears both the snapshot and the target.
 */
package com.obvavia.longrange;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvavia.Disposable;
import com.obvavia.EventInfo;
import com.obvavia.ObjectUtil;
import com.obvavia.ReferenceToNativeObject;
import com.obvavia.ReferenceToNativeObjectList;
import com.obvavia.StringUtil;
import com.obvavia.longrange.SettingsView.ActionHandler;
import com.obvavia.longrange.SettingsView.OnItemSelectedListener;
import com.obvavia.longrange.SettingsView.SettingsItem;
import com.obvavia.longrange.SettingsView.ValueType;
import com.obvavia.longrange.privatemenu.CredentialPickingViewController;
import com.obvavia.ui.ActionItemList;
import com.obvavia.ui.ViewController;

import java.util.Comparator;
import java.util.Date;

public class SettingsViewController extends ViewController implements Disposable
{
	private static final int ITEM_SUPPORT = 4;
	private static final int ITEM_NEWPROFILE = 1;
	private static final int ITEM_DEVELOPMENT = 2;
	private static final int ITEM_CREDENTIAL = 3;
	private static final int ITEM_TOOLS = 5;
	private static final int SECTION_SERVERPROFILES = 1;
	private static final int SECTION_MISC = 2;
	/**
	 * One editor instance serves every profile row and the new-profile row. Its dismissal is what
	 * triggers the row refresh in InternalListener.
	 */
	private final ServerProfileSettingsViewController mServerProfileSettingsViewController = new ServerProfileSettingsViewController();
	private final DevelopmentSettingsViewController mDevelopmentSettingsViewController = new DevelopmentSettingsViewController();
	private final SupportSettingsViewController mSupportSettingsViewController = new SupportSettingsViewController();
	private final ToolsSettingsViewController mToolsSettingsViewController = new ToolsSettingsViewController();
	/**
	 * Profile references in name order. They are kept in step with the rows when a profile is
	 * added or deleted, and disposed with the view.
	 */
	private ReferenceToNativeObjectList mServerProfiles;
	private SettingsView mSettingsView;
	/**
	 * The "create new profile" row, used as the anchor for inserting newly created profiles. It
	 * stays unset when the profile list is hidden.
	 */
	private SettingsItem mNewProfileItem;
	private Date mBeginTimestamp;
	private final InternalListener mInternalListener = new InternalListener();
	/**
	 * Target profile, held strongly. It survives view rebuilds and is cleared only by dispose or
	 * by deletion of that profile.
	 */
	private final ReferenceToNativeObject mTargetServerProfile = ReferenceToNativeObject.createNull();
	private ResultInfo mResultInfo;
	private boolean mShowProfileList;

	public SettingsViewController()
	{
	}

	public ResultInfo getResult()
	{
		return mResultInfo;
	}

	@Override protected View onCreateView(LayoutInflater inflater, ViewGroup container)
	{
		mBeginTimestamp = new Date();

		setTitle(R.string.main_settings_windowtitle);

		// Registered before any row can open the editor, so every dismissal reaches
		// InternalListener.onDismiss.
		mServerProfileSettingsViewController.setOnDismissListener(mInternalListener);

		SettingsView settingsView = new SettingsView(getContext());

		settingsView.setSelectable(true);
		settingsView.setOnItemSelectedListener(mInternalListener);

		// The list is shown when the built-in configuration allows configuring profiles; otherwise
		// the user setting decides.
		mShowProfileList = NVBuiltinConfiguration.allowConfigureProfiles();
		if (!mShowProfileList)
			mShowProfileList = ApplicationSettings.getShowProfileList();

		if (mShowProfileList)
			settingsView.addSectionHeader(SECTION_SERVERPROFILES, R.string.main_settings_sectiontitle_serverprofiles);

		// Profiles are loaded even when the list is hidden, because the target profile is still
		// chosen from them.
		mServerProfiles = NVServerProfile.getAllProfiles();

		// Sorting first makes "first profile" mean the first by name in the fallback below.
		sortServerProfilesByName(mServerProfiles);

		for (int i = 0; i < mServerProfiles.size(); i++)
		{
			long nvServerProfile = mServerProfiles.get(i).nativeObject();

			if (mShowProfileList)
			{
				SettingsItem serverProfileItem = settingsView.newItem();
				settingsView.addItem(serverProfileItem);

				applyServerProfileModelToSettingsItem(nvServerProfile, serverProfileItem);
			}

			// Example: profiles A, B (currently selected), C. At A the target is null, so A is
			// taken. B then overrides it, and C is skipped, giving B. With no selected profile the
			// target stays A.
			if (mTargetServerProfile.isNull() || ApplicationSettings.isCurrentlySelectedServerProfile(nvServerProfile))
			{
				mTargetServerProfile.setStrong(nvServerProfile);
			}
		}

		if (mShowProfileList)
		{
			mNewProfileItem = settingsView.addItem(ITEM_NEWPROFILE, null, SECTION_SERVERPROFILES,
					R.string.main_settings_text_createnewprofile,
					R.string.main_settings_text_createnewprofile_secondary,
					RC.D(R.drawable.newitem, R.attr.defaultIconColor), ValueType.DRILLDOWN, null, mServerProfileSettingsViewController, true);

			// Non-profile rows are made unselectable, so the selection highlight and
			// onItemSelected only apply to profile rows.
			mNewProfileItem.setSelectable(false);
		}

		settingsView.addSectionHeader(SECTION_MISC, R.string.main_settings_sectiontitle_advanced);

		if (NVBuiltinConfiguration.showCredentialManager())
		{
			SettingsItem item = settingsView.addItem(ITEM_CREDENTIAL, null, SECTION_MISC,
					R.string.main_settings_text_credentials,
					R.string.main_settings_text_credentials_secondary,
					RC.D(R.drawable.lock_32_gray, R.attr.defaultIconColor), ValueType.ACTION, null, mInternalListener, true);
			item.setSelectable(false);
		}
		if (NVBuiltinConfiguration.showDevelopmentConfigItem())
		{
			SettingsItem item = settingsView.addItem(ITEM_DEVELOPMENT, null, SECTION_MISC,
					R.string.main_settings_text_development,
					R.string.main_settings_text_development_secondary,
					RC.D(R.drawable.settings, R.attr.defaultIconColor), ValueType.DRILLDOWN, null, mDevelopmentSettingsViewController, true);
			item.setSelectable(false);
		}

		SettingsItem item = settingsView.addItem(ITEM_SUPPORT, null, SECTION_MISC,
				R.string.main_settings_text_support,
				R.string.main_settings_text_support_secondary, RC.D(R.drawable.social_person, R.attr.defaultIconColor), ValueType.DRILLDOWN, null, mSupportSettingsViewController, true);
		item.setSelectable(false);
		
		if (mShowProfileList)
		{
			item = settingsView.addItem(ITEM_TOOLS, null, SECTION_MISC, R.string.main_settings_text_tools, R.string.blank,
					RC.D(R.drawable.wrench_24, R.attr.defaultIconColor), ValueType.DRILLDOWN, null, mToolsSettingsViewController, true);
			item.setSelectable(false);
		}

		mSettingsView = settingsView;
		// Highlights the target row once mSettingsView is assigned, since the method reads that
		// field.
		visualiseServerProfileSelection();

		return mSettingsView;
	}

	/**
	 * Runs after the editor closes. An existing profile gets its title and read-only state
	 * refreshed. A deleted one loses its row, its list entry and, if it was the target, the
	 * target. The selection pass below then picks a new target.
	 */
	private void visualiseServerProfile(long nvServerProfile)
	{
		if (NVServerProfile.exists(nvServerProfile))
		{
			SettingsItem serverProfileItem = mSettingsView.getItemByData(nvServerProfile);

			applyServerProfileModelToSettingsItem(nvServerProfile, serverProfileItem);
		}
		else
		{
			mSettingsView.deleteItemByData(nvServerProfile);
			mServerProfiles.remove(nvServerProfile);
			if (mTargetServerProfile.nativeObject() == nvServerProfile)
				mTargetServerProfile.setToNull();
		}

		mSettingsView.visualise();
		visualiseServerProfileSelection();
	}

	private void visualiseServerProfileSelection()
	{
		for (SettingsItem item : mSettingsView.getAllItems())
		{
			// Only profile rows carry a Long as data; every other row is skipped.
			if (!(item.getData() instanceof Long))
			{
				continue;
			}

			final long nvServerProfile = (Long) item.getData();
			// With no target, the first profile row becomes the target and is selected right away,
			// because the check below then matches.
			if (mTargetServerProfile.isNull())
			{
				mTargetServerProfile.setStrong(nvServerProfile);
			}

			if (nvServerProfile == mTargetServerProfile.nativeObject())
			{
				mSettingsView.setSelection(item);
				break;
			}
		}
	}

	private void applyServerProfileModelToSettingsItem(long nvServerProfile, SettingsItem serverProfileItem)
	{
		// An empty profile name is replaced by the "unnamed profile" text.
		String title = StringUtil.ensureNotEmpty(true, NVServerProfile.getProfileName(nvServerProfile), RC.S(R.string.main_settings_text_unnamedprofile));
		// The handle as data is the key for getItemByData, deleteItemByData and onItemSelected.
		serverProfileItem.setData(nvServerProfile);
		serverProfileItem.setSection(SECTION_SERVERPROFILES);
		serverProfileItem.setPrimaryText(title);
		serverProfileItem.setValueType(ValueType.DRILLDOWN);
		serverProfileItem.setValueHandler(null);
		serverProfileItem.setValue(mServerProfileSettingsViewController);
		// Read-only profiles are listed but cannot be opened.
		serverProfileItem.setUserInteractionEnabled(NVServerProfile.getReadOnly(nvServerProfile) ? false : true);
	}

	private void sortServerProfilesByName(ReferenceToNativeObjectList serverProfiles)
	{
		serverProfiles.sort(new Comparator<ReferenceToNativeObject>()
		{
			@Override public int compare(ReferenceToNativeObject lhs, ReferenceToNativeObject rhs)
			{
				final long nvServerProfileLhs = lhs.nativeObject();
				final long nvServerProfileRhs = rhs.nativeObject();
				// Names are compared ignoring case, so "alpha" and "Beta" sort in that order.
				return NVServerProfile.getProfileName(nvServerProfileLhs).compareToIgnoreCase(NVServerProfile.getProfileName(nvServerProfileRhs));
			}
		});
	}

	@Override protected void onDestroyView()
	{
		mSettingsView = ObjectUtil.dispose(mSettingsView);
		mServerProfiles = ObjectUtil.dispose(mServerProfiles);
		// The target is captured at teardown, so getResult gives the choice made while the screen
		// was shown.
		mResultInfo = new ResultInfo(mTargetServerProfile.nativeObject());
	}

	@Override public void dispose()
	{
		// After dispose, getResult returns null and no target is held.
		mResultInfo = null;
		mTargetServerProfile.setToNull();
	}

	@Override protected ActionItemList onGetActions()
	{
		// No action items on this screen.
		return null;
	}

	private class InternalListener implements OnItemSelectedListener, OnDismissListener, ActionHandler
	{
		@Override public void onItemSelected(SettingsView settingsView, EventInfo eventInfo, int selectedId, Object itemData)
		{
			// Selections flagged as programmatic are ignored, so only user-driven selections move
			// the target.
			if (eventInfo.isProgrammatic())
			{
				return;
			}
			// Rows without data pass null and leave the target unchanged.
			Long nvServerProfile = (Long) itemData;
			if (nvServerProfile != null)
			{
				mTargetServerProfile.setStrong(nvServerProfile);
			}
		}

		@Override public void onNothingSelected(SettingsView settingsView, EventInfo eventInfo)
		{
		}

		@Override public void onDismiss(ViewController viewController, EventInfo eventInfo)
		{
			if (viewController instanceof ServerProfileSettingsViewController)
			{
				ServerProfileSettingsViewController serverProfileSettingsViewController = ((ServerProfileSettingsViewController) viewController);

				// The new row gets only its data here. visualiseServerProfile below fills in its
				// title and state, because the profile exists. Clearing the reference afterwards
				// stops a later dismissal from adding it again, while getServerProfile still
				// returns the handle.
				if (serverProfileSettingsViewController.wasNewServerProfileCreated())
				{
					SettingsItem newServerProfileItem = mSettingsView.newItem();
					newServerProfileItem.setData(serverProfileSettingsViewController.getServerProfile());
					mSettingsView.addItemBeforeItem(newServerProfileItem, mNewProfileItem);
					mServerProfiles.addStrong(serverProfileSettingsViewController.getServerProfile());
					serverProfileSettingsViewController.clearNewServerProfileRef();
				}
				visualiseServerProfile(serverProfileSettingsViewController.getServerProfile());
			}
		}

		@Override public void onRunAction(SettingsView settingsview, SettingsItem settingsitem)
		{
			if (settingsitem.getId() == ITEM_CREDENTIAL)
			{
				// Opens the IBM i credential list as a dialog, with the selectable style turned
				// off.
				CredentialPickingViewController vc = new CredentialPickingViewController(CredentialManager.CredentialType.CREDENTIAL_TYPE_IBMI, null, null);
				vc.enableStyle(CredentialPickingViewController.STYLE_SELECTABLE, false);
				
				vc.showViewControllerAsDialog();
			}
		}
	}

	/**
	 * Snapshot of the target handle taken in onDestroyView. The private constructor means only the
	 * outer class can create one.
	 */
	public static class ResultInfo
	{
		private long mNVTargetProfile;

		private ResultInfo(long nvTargetProfile)
		{
			mNVTargetProfile = nvTargetProfile;
		}

		public long getNVTargetProfile()
		{
			return mNVTargetProfile;
		}
	}
}
