// Stand-in for the server side: the IBM i host that checks a user profile and its password.
package nativecore;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The IBM i users and their passwords, from stubs/server/ibmi.json ({"users": {"USER": "password"}});
 * a password changed during the app's run stands in place of the file's until the next run.
 */
public final class IBMiHost {
    private static final Map<String, String> changed = new HashMap<>();

    private IBMiHost() {
    }

    /** Core.start: a new run begins with the file's passwords. */
    static void reset() {
        changed.clear();
    }

    /** Null when the user profile and password sign on, else the host's message. */
    public static String signOn(String user, String password) {
        try {
            JSONObject users = new JSONObject(new String(Files.readAllBytes(
                    new File(Core.serverFolder(), "ibmi.json").toPath()), StandardCharsets.UTF_8)).getJSONObject("users");
            String key = user.toUpperCase(Locale.ROOT);
            String expected = changed.containsKey(key) ? changed.get(key) : users.optString(key, null);
            return password.equals(expected) ? null : "User profile " + user + " or its password is not correct.";
        } catch (IOException | JSONException e) {
            return "The IBM i can't be reached: " + e.getMessage();
        }
    }

    /** Null when the user profile and current password sign on and the password is changed, else the host's message. */
    public static String changePassword(String user, String currentPassword, String newPassword) {
        String error = signOn(user, currentPassword);
        if (error == null)
            changed.put(user.toUpperCase(Locale.ROOT), newPassword);
        return error;
    }
}
