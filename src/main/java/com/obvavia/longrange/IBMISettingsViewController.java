/*
 * Builds an IBM i settings screen for one server profile, with a text item for the user profile, a
 * masked password item and an action that runs the password-change feature. The profile handle
 * arrives through onInitSettingsViewController, which must run before onCreateView because both
 * the initial values and the later saves read it. The SettingsView sits inside a FrameLayout so
 * the whole view can be rebuilt from freshly stored values when the password-change feature
 * reports that it has finished. When the view is destroyed, the edited user profile and password
 * are written back if the profile still exists, and then the SettingsView is disposed.
 */
package com.obvavia.longrange;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obvavia.CppObjectReference;
import com.obvavia.ObjectUtil;
import com.obvavia.longrange.appfeatures.ChangeIBMIPasswordFeature;
import com.obvavia.ui.ViewController;

public class IBMISettingsViewController extends ViewController implements SettingsView.ViewControllerInterface
{
    /**
     * Native handle of the server profile, taken from the launching settings item's data and
     * passed to every NVServerProfile call here.
     */
    private long mServerProfile;
    private SettingsView mSettingsView;
    /**
     * Kept so that the output of createSettingView can be swapped in place after a password
     * change.
     */
    private FrameLayout mSettingsViewContainer;
    /**
     * One handler instance, reused by every rebuild of the password item.
     */
    private final PasswordValueHandler mPasswordValueHandler = new PasswordValueHandler();

    @Override
    public void onInitSettingsViewController( SettingsView settingsView, SettingsView.SettingsItem item )
    {
        // The Long cast is unboxed into a long, so null item data throws a NullPointerException
        // here.
        mServerProfile = (Long) item.getData();
    }

    @Override
    protected View onCreateView( LayoutInflater inflater, ViewGroup container )
    {
        setTitle( R.string.main_ibmisettings_title );

        mSettingsViewContainer = new FrameLayout( getContext() );
        // The SettingsView is added as a child rather than returned, so it can be replaced later
        // while the controller's root view stays the same.
        mSettingsViewContainer.addView( createSettingView() );

        return mSettingsViewContainer;
    }

    /**
     * Each call reads current values from the server profile into a new SettingsView and points
     * mSettingsView at it, so onDestroyView reads whichever view was built last.
     */
    private View createSettingView()
    {
        SettingsView settingsView = new SettingsView( getContext() );
        settingsView.addSectionHeader( 0, R.string.main_ibmisettings_sectiontitle_userprofile );

        settingsView.addItem( ITEM_USERPROFILE, null, 0, R.string.main_ibmisettings_text_userprofile, R.string.main_ibmisettings_text_userprofile_secondary, null, SettingsView.ValueType.TEXT, null, NVServerProfile.getIBMIUserProfile( mServerProfile ), true );
        // The stored password is the item's value, but the handler only ever shows a fixed mask
        // and starts each edit from an empty string.
        settingsView.addItem( ITEM_PASSWORD, null, 0, R.string.main_ibmisettings_text_password, R.string.main_ibmisettings_text_password_secondary, null, SettingsView.ValueType.TEXT, mPasswordValueHandler, NVServerProfile.getIBMIUserPassword( mServerProfile ), true );
        // An ACTION item carries its ActionHandler as its value, so tapping it runs
        // ChangePasswordAction.
        settingsView.addItem( ITEM_CHANGEPASSWORD, null, 0, R.string.main_ibmisettings_text_changepassword, R.string.blank, null, SettingsView.ValueType.ACTION, null, new ChangePasswordAction(), true );

        mSettingsView = settingsView;
        return settingsView;
    }

    @Override
    protected void onDestroyView()
    {
        // Skips the write-back if the profile no longer exists, for example if it was removed
        // while this screen was open.
        if ( NVServerProfile.exists( mServerProfile ) )
        {
            SettingsView settingsView = mSettingsView;

            // Values come from the SettingsView most recently built by createSettingView, so edits
            // made before a rebuild are replaced by the reloaded profile values.
            NVServerProfile.setIBMIUserProfile( mServerProfile, settingsView.getItemByID( ITEM_USERPROFILE ).getStringValue() );
            NVServerProfile.setIBMIUserPassword( mServerProfile, settingsView.getItemByID( ITEM_PASSWORD ).getStringValue() );
        }
        mSettingsView = ObjectUtil.dispose( mSettingsView );
    }

    private final static int ITEM_USERPROFILE = 1;
    private final static int ITEM_PASSWORD = 2;
    private final static int ITEM_CHANGEPASSWORD = 3;

    /**
     * Configures and starts a change-password feature for the user profile currently typed on this
     * screen, using this server profile's environment.
     */
    private class ChangePasswordAction implements SettingsView.ActionHandler
    {
        @Override
        public void onRunAction( SettingsView settingsView, SettingsView.SettingsItem item )
        {
            long changeIBMIPasswordFeature = ChangeIBMIPasswordFeature.createNew();
            // Wraps the native feature handle so it can be released at the end of this method.
            CppObjectReference changeIBMIPasswordFeatureAutoRef = new CppObjectReference( changeIBMIPasswordFeature, false );

            // Reads the live text of the user profile item, so an edit that has not been saved yet
            // is still used.
            ChangeIBMIPasswordFeature.setUserProfile( changeIBMIPasswordFeature, settingsView.getItemByID( ITEM_USERPROFILE ).getStringValue() );
            ChangeIBMIPasswordFeature.setShowMessageWhenPasswordSuccessfullyChanged( changeIBMIPasswordFeature, true );
            // The feature is told to store the new password in local settings, which is why the
            // finish listener rebuilds the view from the profile.
            ChangeIBMIPasswordFeature.setUpdateLocalSettingsWithNewPassword( changeIBMIPasswordFeature, true );
            ChangeIBMIPasswordFeature.setUseDefaultUserProfileIfNotSpecified( changeIBMIPasswordFeature, true );
            ChangeIBMIPasswordFeature.setProfileEnvironmentByServerProfile( changeIBMIPasswordFeature, mServerProfile );

            ChangeIBMIPasswordFeature.run( changeIBMIPasswordFeature, new ChangeIBMIPasswordFeature.OnChangeIBMIPasswordFeatureFinishedListener()
            {
                @Override
                public void invoke()
                {
                    // Replaces the whole settings view so both items show the values now stored in
                    // the profile.
                    mSettingsViewContainer.removeAllViews();
                    mSettingsViewContainer.addView( createSettingView() );
                }
            } );

            // Releases this method's reference once run returns.
            changeIBMIPasswordFeatureAutoRef.dispose();
        }
    }

    /**
     * Masks the password: any non-empty value is shown as ten bullet characters whatever its real
     * length, editing starts blank, and typed input is hidden.
     */
    private class PasswordValueHandler implements SettingsView.ValueHandler
    {

        @Override
        public String getDisplayText( Object value )
        {
            String str = "";

            // Example: the value "abc" gives len 3 and so ten bullets, while null or an empty
            // string gives an empty display.
            int len = value != null ? value.toString().length() : 0;
            if ( len > 0 )
            {
                StringBuilder builder = new StringBuilder();
                final int count = 10;
                for ( int i = 0; i < count; ++i )
                {
                    builder.append( '\u2022' );
                }
                str = builder.toString();
            }

            return str;
        }

        @Override
        public Object valueOnBeginEdit( Object value )
        {
            // Editing always starts from an empty field rather than from the stored password.
            return "";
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
            return true;
        }

    }
}
