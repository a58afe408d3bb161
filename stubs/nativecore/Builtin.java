// Stand-in for the native library "ObvaviaMobileFramework": the builtin configuration built into the app.
package nativecore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The builtin configuration: what the app lets its user see and do, and the server profiles it
 * comes with. Kept with the rest, so a stored file may set other values.
 */
public final class Builtin implements Store.Section {
    private JSONObject values;

    public static Builtin get() {
        return Store.section("builtin", Builtin::new);
    }

    public boolean flag(String name) {
        return values.optBoolean(name);
    }

    public String text(String name) {
        return values.optString(name);
    }

    JSONArray profiles() throws JSONException {
        return new JSONArray(values.getJSONArray("profiles").toString());
    }

    @Override
    public JSONObject save() {
        return values;
    }

    @Override
    public void load(JSONObject json) throws JSONException {
        values = new JSONObject()
                .put("disclaimerDocument", "Disclaimer")
                .put("privacyPolicyUrl", "")
                .put("allowCallPhone", true)
                .put("allowCloseAllForms", true)
                .put("allowSchemaRefresh", true)
                .put("allowConfigureProfiles", true)
                .put("alwaysEnableFormSessionsOrganizer", false)
                .put("showDevelopmentConfigItem", true)
                .put("showDebugModeConfigItem", true)
                .put("showVisualOBVAVIADebuggingConfigItem", true)
                .put("showCredentialManager", true)
                .put("showServerLoggingConfigSection", true)
                .put("showSettingsItem", true)
                .put("profiles", new JSONArray().put(new JSONObject().put("id", 1).put("name", "Demo")
                        .put("server", "localhost").put("port", 80).put("schema", "demo").put("readOnly", true)));
        for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, json.get(key));
        }
    }
}
