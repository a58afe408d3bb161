// Stand-in for the server side: the IBM i host that checks a user profile and its password.
package nativecore;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The IBM i users and their passwords, from stubs/server/ibmi.json ({"users": {"USER": "password"}}). */
public final class IBMiHost {
    private IBMiHost() {
    }

    /** Null when the user profile and password sign on, else the host's message. */
    public static String signOn(String user, String password) {
        try {
            JSONObject users = new JSONObject(new String(Files.readAllBytes(
                    new File(Core.serverFolder(), "ibmi.json").toPath()), StandardCharsets.UTF_8)).getJSONObject("users");
            String expected = users.optString(user.toUpperCase(java.util.Locale.ROOT), null);
            return password.equals(expected) ? null : "User profile " + user + " or its password is not correct.";
        } catch (IOException | JSONException e) {
            return "The IBM i can't be reached: " + e.getMessage();
        }
    }
}
