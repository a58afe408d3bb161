// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.ApplicationSettings.
package nativecore;

import com.obvavia.longrange.ApplicationSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The settings the store keeps; a change is saved at once. */
@Implements(ApplicationSettings.class)
public class ShadowApplicationSettings {
    private static void set(String name, boolean value) {
        Settings.get().setFlag(name, value);
        Store.save();
    }

    @Implementation
    protected static void _selectServerProfile(long profileId) {
        Profiles.get().select(Handles.get(profileId, Profiles.Profile.class));
        Store.save();
    }

    @Implementation
    protected static boolean _hasServerProfileSelection() {
        return Profiles.get().current() != null;
    }

    @Implementation
    protected static boolean _isCurrentlySelectedServerProfile(long profileId) {
        Profiles.Profile current = Profiles.get().current();
        return current != null && current == Handles.get(profileId, Profiles.Profile.class);
    }

    @Implementation
    protected static void _clearCurrentServerProfileSelection() {
        Profiles.get().select(null);
        Store.save();
    }

    @Implementation
    protected static boolean _isDebugMode() {
        return Settings.get().flag(Settings.DEBUG_MODE);
    }

    @Implementation
    protected static void _setDebugMode(boolean enabled) {
        set(Settings.DEBUG_MODE, enabled);
    }

    @Implementation
    protected static boolean _isConsoleEnabled() {
        return Settings.get().flag(Settings.CONSOLE);
    }

    @Implementation
    protected static void _setConsoleEnabled(boolean enabled) {
        set(Settings.CONSOLE, enabled);
    }

    @Implementation
    protected static boolean _isClientLoggingEnabled() {
        return Settings.get().flag(Settings.CLIENT_LOGGING);
    }

    @Implementation
    protected static void _setClientLoggingEnabled(boolean enabled) {
        set(Settings.CLIENT_LOGGING, enabled);
    }

    @Implementation
    protected static boolean _isVerboseClientLoggingEnabled() {
        return Settings.get().flag(Settings.VERBOSE_LOGGING);
    }

    @Implementation
    protected static void _setVerboseClientLoggingEnabled(boolean enabled) {
        set(Settings.VERBOSE_LOGGING, enabled);
    }

    @Implementation
    protected static boolean _isServerAppLoggingEnabled() {
        return Settings.get().flag(Settings.SERVER_APP_LOGGING);
    }

    @Implementation
    protected static void _setServerAppLoggingEnabled(boolean enabled) {
        set(Settings.SERVER_APP_LOGGING, enabled);
    }

    @Implementation
    protected static boolean _isServerSystemLoggingEnabled() {
        return Settings.get().flag(Settings.SERVER_SYSTEM_LOGGING);
    }

    @Implementation
    protected static void _setServerSystemLoggingEnabled(boolean enabled) {
        set(Settings.SERVER_SYSTEM_LOGGING, enabled);
    }

    @Implementation
    protected static String _getClientLogFilePath() {
        return ConsoleLog.clientLogFile().getPath();
    }

    @Implementation
    protected static void _setVLDebuggingHost(String host) {
        Settings.get().put("vlDebugHost", host != null ? host : "");
        Store.save();
    }

    @Implementation
    protected static String _getVLDebuggingHost() {
        return Settings.get().text("vlDebugHost");
    }

    @Implementation
    protected static void _setVLDebuggingPort(int port) {
        Settings.get().put("vlDebugPort", port);
        Store.save();
    }

    @Implementation
    protected static int _getVLDebuggingPort() {
        return Settings.get().number("vlDebugPort");
    }

    @Implementation
    protected static boolean _shouldSuppressAutoFormLoadAfterExplicitClose() {
        return Settings.get().flag(Settings.SUPPRESS_AUTO_FORM_LOAD);
    }

    @Implementation
    protected static void _setSuppressAutoFormLoadAfterExplicitClose(boolean shouldSuppress) {
        set(Settings.SUPPRESS_AUTO_FORM_LOAD, shouldSuppress);
    }

    @Implementation
    protected static void _setShowProfileList(boolean showProfileList) {
        set(Settings.SHOW_PROFILE_LIST, showProfileList);
    }

    @Implementation
    protected static boolean _getShowProfileList() {
        return Settings.get().flag(Settings.SHOW_PROFILE_LIST);
    }
}
