/*
 * Tools settings screen with one section holding a drill-down item into the server-profile export
 * controller. The export controller is created once per instance in the constructor and reused
 * each time the view is rebuilt, while the SettingsView is built anew in onCreateView and disposed
 * in onDestroyView. No settings are read back on teardown, because the screen has no value items.
 */
package com.obvavia.longrange;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvavia.ObjectUtil;
import com.obvavia.ui.ViewController;

public class ToolsSettingsViewController extends ViewController implements SettingsView.ViewControllerInterface {

    private static final int ITEM_EXPORT_SERVERPROFILES = 1;

    private SettingsView mSettingsView;
    private ExportServerProfilesViewController mExportServerProfilesViewController;

    public ToolsSettingsViewController() {
        // Built here rather than in onCreateView, so the same export controller serves every view
        // built by this instance.
        mExportServerProfilesViewController = new ExportServerProfilesViewController();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        setTitle(R.string.main_settings_text_tools);
        SettingsView settingsView = new SettingsView(getContext());



        settingsView.addSectionHeader(0, R.string.main_settings_text_tools);

        // The drill-down item carries the export controller as its value, in the slot that holds
        // the current setting for the boolean items on other screens.
        settingsView.addItem(
                ITEM_EXPORT_SERVERPROFILES,
                null,
                0,
                R.string.main_toolssettings_text_exportserverprofiles,
                R.string.blank,
                null,
                SettingsView.ValueType.DRILLDOWN,
                null,
                mExportServerProfilesViewController,
                true);

        mSettingsView = settingsView;
        return mSettingsView;
    }

    @Override
    protected void onDestroyView() {
        // The dispose result replaces the field, and the export controller is kept for the next
        // onCreateView.
        mSettingsView = ObjectUtil.dispose(mSettingsView);
    }

    @Override
    public void onInitSettingsViewController(SettingsView settingsView, SettingsView.SettingsItem settingsItem) {

    }
}
