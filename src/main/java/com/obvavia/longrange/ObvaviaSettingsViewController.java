/*
 * Takes the server profile handle from the launching settings item, shows two text items filled
 * from that profile's partition and language, and writes both back when the view is destroyed.
 * onInitSettingsViewController must run before onCreateView, because the handle stays zero until
 * then.
 */
package com.obvavia.longrange;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvavia.ObjectUtil;
import com.obvavia.ui.ViewController;

/**
 * Settings screen for a server profile's OBVAVIA partition and language overrides.
 */
public class ObvaviaSettingsViewController extends ViewController implements SettingsView.ViewControllerInterface
{
    private long mServerProfile;
    private SettingsView mSettingsView;

    @Override
    public void onInitSettingsViewController( SettingsView settingsView, SettingsView.SettingsItem item )
    {
        // The Long cast is unboxed into a long, so null item data throws here.
        mServerProfile = (Long) item.getData();
    }

    @Override
    protected View onCreateView( LayoutInflater inflater, ViewGroup container )
    {
        setTitle( R.string.main_lansasettings_title );

        // Initial values are read from the profile only now, so later changes to the profile are
        // not shown until the view is created again.
        SettingsView settingsView = new SettingsView( getActivity() );
        settingsView.addSectionHeader( 0, R.string.main_lansasettings_sectiontitle_syssettingsoverrides );
        settingsView.addItem( ITEM_PARTITION, null, 0, R.string.main_lansasettings_text_partition, R.string.main_lansasettings_text_partition_secondary, null, SettingsView.ValueType.TEXT, null, NVServerProfile.getObvaviaPartition( mServerProfile ), true );
        settingsView.addItem( ITEM_LANGUAGE, null, 0, R.string.main_lansasettings_text_language, R.string.main_lansasettings_text_language_secondary, null, SettingsView.ValueType.TEXT, null, NVServerProfile.getObvaviaLanguage( mServerProfile ), true );

        mSettingsView = settingsView;
        return mSettingsView;
    }

    @Override
    protected void onDestroyView()
    {
        // Skips saving if the profile no longer exists, but the view is disposed in either case.
        if ( NVServerProfile.exists( mServerProfile ) )
        {
            SettingsView settingsView = mSettingsView;

            NVServerProfile.setObvaviaPartition( mServerProfile, settingsView.getItemByID( ITEM_PARTITION ).getStringValue() );
            NVServerProfile.setObvaviaLanguage( mServerProfile, settingsView.getItemByID( ITEM_LANGUAGE ).getStringValue() );
        }

        mSettingsView = ObjectUtil.dispose( mSettingsView );
    }

    /**
     * IDs link each item added in onCreateView to its read in onDestroyView.
     */
    private final static int ITEM_PARTITION = 1;
    private final static int ITEM_LANGUAGE = 2;
}
