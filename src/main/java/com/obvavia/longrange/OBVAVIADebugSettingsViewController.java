/*
 * onCreateView fills a text item for the host and a whole-number item for the port from the
 * current ApplicationSettings. It keeps the SettingsView so onDestroyView can read the edited
 * items back before disposing it. onInitSettingsViewController ignores its arguments, since
 * nothing here depends on a server profile. The port item's handler shows a zero port as a blank
 * field.
 */
package com.obvavia.longrange;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvavia.ObjectUtil;
import com.obvavia.ui.ViewController;

/**
 * Settings screen for the Visual OBVAVIA debugging host and port, saved to ApplicationSettings when
 * the view is destroyed.
 */
public class OBVAVIADebugSettingsViewController extends ViewController implements SettingsView.ViewControllerInterface
{
    private SettingsView mSettingsView;

    @Override
    public void onInitSettingsViewController( SettingsView settingsView, SettingsView.SettingsItem item )
    {
        
    }

    @Override
    protected View onCreateView( LayoutInflater inflater, ViewGroup container )
    {
        setTitle( R.string.main_devsettings_text_vldebugging );

        SettingsView settingsView = new SettingsView( getContext() );
        settingsView.addSectionHeader( 0, R.string.main_devsettings_text_vldebugging_secondary );

        settingsView.addItem(
                ITEM_DEBUG_HOST,
                null,
                0,
                R.string.main_devsettings_vldebugging_text_debughost,
                R.string.main_devsettings_vldebugging_text_debughost_secondary,
                null,
                SettingsView.ValueType.TEXT,
                null,
                ApplicationSettings.getVisualOBVAVIADebuggingHost(),
                true );

        settingsView.addItem(
                ITEM_DEBUG_PORT,
                null,
                0,
                R.string.main_devsettings_vldebugging_text_debugport,
                R.string.main_devsettings_vldebugging_text_debugport_secondary,
                null,
                SettingsView.ValueType.NUMBER_WHOLE,
                mPortValueHandler,
                ApplicationSettings.getVisualOBVAVIADebuggingPort(),
                true );

        mSettingsView = settingsView;
        return mSettingsView;
    }

    @Override
    protected void onDestroyView()
    {
        SettingsView settingsView = mSettingsView;

        // Both values are read before mSettingsView is disposed and replaced below; reversing the
        // order would read from a view that has already been released.
        ApplicationSettings.setVisualOBVAVIADebuggingHost( settingsView.getItemByID( ITEM_DEBUG_HOST ).getStringValue() );
        ApplicationSettings.setVisualOBVAVIADebuggingPort( settingsView.getItemByID( ITEM_DEBUG_PORT ).getIntValue() );

        mSettingsView = ObjectUtil.dispose( mSettingsView );
    }

    /**
     * Item IDs link each item added in onCreateView to its read in onDestroyView, so they must
     * stay distinct.
     */
    private final int ITEM_DEBUG_HOST = 1;
    private final int ITEM_DEBUG_PORT = 2;

    private PortValueHandler mPortValueHandler = new PortValueHandler();

    private class PortValueHandler implements SettingsView.ValueHandler
    {

        @Override
        public String getDisplayText( Object value )
        {
            // Example: Integer 8080 shows as "8080", while null or Integer 0 shows as an empty
            // string, so an unset port appears blank.
            if ( value != null && !value.equals(0) )
            {
                return value.toString();
            }
            else
            {
                return "";
            }
        }

        @Override
        public Object valueOnBeginEdit( Object value )
        {
            // Editing starts from the same text as the display, so a zero port opens as an empty
            // field.
            return getDisplayText( value );
        }

        @Override
        public boolean isValid( Object value )
        {
            return true;
        }

        @Override
        public void onChecked( boolean checked )
        {
        }

        @Override
        public boolean onTouch()
        {
            return false;
        }

        @Override
        public boolean shouldHideInputText()
        {
            // Unlike the password handler, the port digits stay visible while typing.
            return false;
        }

    }

}
