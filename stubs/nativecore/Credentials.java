// Stand-in for the native library "ObvaviaMobileFramework": the credentials it keeps.
package nativecore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The one credential store every credential manager works on. Each stored credential is in the
 * handle table, held by this store; a new one gets its key when it is put in.
 */
public final class Credentials implements Store.Section {
    public static final int IBMI = 1;

    /** A credential manager's handle: all of them share the store. */
    static final class Manager {
    }

    /** One credential; strings are never null. */
    public static final class Credential {
        public String key = "";
        public int type = IBMI;
        public String title = "";
        public String description = "";
        public String publicIdentifier = "";
        public String profile = "";
        public String password = "";
        /** Host names or whole URLs. */
        public String[] hosts = new String[0];

        /** An IBM i credential needs its user profile and password. */
        public boolean isValid() {
            return type == IBMI && !profile.isEmpty() && !password.isEmpty();
        }

        /**
         * Whether the host is one of the credential's: with fullMatch as written (ignoring case),
         * else by host name, a whole URL counting as its host name.
         */
        public boolean matches(String host, boolean fullMatch) {
            for (String own : hosts)
                if (fullMatch ? own.equalsIgnoreCase(host.trim()) : name(own).equalsIgnoreCase(name(host)))
                    return true;
            return false;
        }

        JSONObject save() throws JSONException {
            return new JSONObject().put("key", key).put("type", type).put("title", title)
                    .put("description", description).put("publicIdentifier", publicIdentifier)
                    .put("profile", profile).put("password", password).put("hosts", new JSONArray(hosts));
        }

        static Credential load(JSONObject json) throws JSONException {
            Credential credential = new Credential();
            credential.key = json.getString("key");
            credential.type = json.optInt("type", IBMI);
            credential.title = json.optString("title");
            credential.description = json.optString("description");
            credential.publicIdentifier = json.optString("publicIdentifier");
            credential.profile = json.optString("profile");
            credential.password = json.optString("password");
            JSONArray hosts = json.optJSONArray("hosts");
            credential.hosts = new String[hosts != null ? hosts.length() : 0];
            for (int i = 0; i < credential.hosts.length; i++)
                credential.hosts[i] = hosts.getString(i);
            return credential;
        }
    }

    private final List<Credential> credentials = new ArrayList<>();

    public static Credentials get() {
        return Store.section("credentials", Credentials::new);
    }

    public List<Credential> all() {
        return credentials;
    }

    /** The credential with the key, or else with the public identifier; null when none. */
    public Credential find(String keyOrPublicIdentifier) {
        for (Credential credential : credentials)
            if (credential.key.equals(keyOrPublicIdentifier))
                return credential;
        for (Credential credential : credentials)
            if (!credential.publicIdentifier.isEmpty() && credential.publicIdentifier.equals(keyOrPublicIdentifier))
                return credential;
        return null;
    }

    /** Keeps a new credential, with a new key; one already kept stays as it is. */
    void put(Credential credential) {
        if (credentials.contains(credential))
            return;
        credential.key = UUID.randomUUID().toString();
        credentials.add(credential);
        Handles.retain(Handles.handleOf(credential));
    }

    void remove(Credential credential) {
        if (credentials.remove(credential))
            Handles.release(Handles.handleOf(credential));
    }

    /** The host name of a host or a whole URL: what comes before the port or path. */
    static String name(String hostOrUrl) {
        String name = hostOrUrl.trim();
        int scheme = name.indexOf("://");
        if (scheme >= 0)
            name = name.substring(scheme + 3);
        int end = 0;
        while (end < name.length() && ":/?#".indexOf(name.charAt(end)) < 0)
            end++;
        return name.substring(0, end);
    }

    @Override
    public JSONObject save() throws JSONException {
        JSONArray list = new JSONArray();
        for (Credential credential : credentials)
            list.put(credential.save());
        return new JSONObject().put("list", list);
    }

    @Override
    public void load(JSONObject json) throws JSONException {
        JSONArray list = json.optJSONArray("list");
        for (int i = 0; list != null && i < list.length(); i++) {
            Credential credential = Credential.load(list.getJSONObject(i));
            credentials.add(credential);
            Handles.add(credential);
        }
    }
}
