// Stand-in for the native library "ObvaviaMobileFramework": the application settings it keeps.
package nativecore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application settings: flags by name, the Visual OBVAVIA debugging host and port. A change
 * to the console or a logging flag is posted to the Java side, which follows it in its indicators.
 */
public final class Settings implements Store.Section {
    public static final String DEBUG_MODE = "debugMode";
    public static final String CONSOLE = "consoleEnabled";
    public static final String CLIENT_LOGGING = "clientLogging";
    public static final String VERBOSE_LOGGING = "verboseLogging";
    public static final String SERVER_APP_LOGGING = "serverAppLogging";
    public static final String SERVER_SYSTEM_LOGGING = "serverSysLogging";
    public static final String SUPPRESS_AUTO_FORM_LOAD = "suppressAutoFormLoad";
    public static final String SHOW_PROFILE_LIST = "showProfileList";

    private JSONObject values = new JSONObject();

    public static Settings get() {
        return Store.section("settings", Settings::new);
    }

    public boolean flag(String name) {
        return values.optBoolean(name, false);
    }

    public void setFlag(String name, boolean value) {
        if (flag(name) == value)
            return;
        put(name, value);
        String notification = notificationFor(name);
        if (notification != null)
            Core.post(notification, 0L);
    }

    public String text(String name) {
        return values.optString(name, "");
    }

    public int number(String name) {
        return values.optInt(name, 0);
    }

    public void put(String name, Object value) {
        try {
            values.put(name, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Tells the Java side how the indicators stand, as at every start. */
    static void postIndicators() {
        Core.post("LnsConsoleEnabledChanged", 0L);
        Core.post("LnsClientLoggingEnabledChanged", 0L);
        Core.post("LnsServerLoggingEnabledChanged", 0L);
    }

    private static String notificationFor(String name) {
        switch (name) {
            case CONSOLE:
                return "LnsConsoleEnabledChanged";
            case CLIENT_LOGGING:
                return "LnsClientLoggingEnabledChanged";
            case SERVER_APP_LOGGING:
            case SERVER_SYSTEM_LOGGING:
                return "LnsServerLoggingEnabledChanged";
            default:
                return null;
        }
    }

    @Override
    public JSONObject save() {
        return values;
    }

    @Override
    public void load(JSONObject json) {
        values = json;
    }
}
