// Stand-in for the native library "ObvaviaMobileFramework": the server profiles it keeps.
package nativecore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The server profiles and which one is current. Each profile is in the handle table, held by this
 * store; the builtin configuration's profiles are there from the first start.
 */
public final class Profiles implements Store.Section {
    /** One server profile; strings are never null. */
    public static final class Profile {
        public int id;
        public String name = "";
        public String server = "";
        public int port = 80;
        public boolean useSSL;
        public String schema = "";
        public boolean isLocal;
        public boolean readOnly;
        public boolean allowAnySSLCert;
        public String ibmiUser = "";
        public String ibmiPassword = "";
        public String docUser = "";
        public String docPassword = "";
        public String partition = "";
        public String language = "";

        JSONObject save() throws JSONException {
            return new JSONObject().put("id", id).put("name", name).put("server", server).put("port", port)
                    .put("useSSL", useSSL).put("schema", schema).put("isLocal", isLocal).put("readOnly", readOnly)
                    .put("allowAnySSLCert", allowAnySSLCert).put("ibmiUser", ibmiUser)
                    .put("ibmiPassword", ibmiPassword).put("docUser", docUser).put("docPassword", docPassword)
                    .put("partition", partition).put("language", language);
        }

        static Profile load(JSONObject json) {
            Profile profile = new Profile();
            profile.id = json.optInt("id");
            profile.name = json.optString("name");
            profile.server = json.optString("server");
            profile.port = json.optInt("port", 80);
            profile.useSSL = json.optBoolean("useSSL");
            profile.schema = json.optString("schema");
            profile.isLocal = json.optBoolean("isLocal");
            profile.readOnly = json.optBoolean("readOnly");
            profile.allowAnySSLCert = json.optBoolean("allowAnySSLCert");
            profile.ibmiUser = json.optString("ibmiUser");
            profile.ibmiPassword = json.optString("ibmiPassword");
            profile.docUser = json.optString("docUser");
            profile.docPassword = json.optString("docPassword");
            profile.partition = json.optString("partition");
            profile.language = json.optString("language");
            return profile;
        }
    }

    private final List<Profile> profiles = new ArrayList<>();
    private int currentId;

    public static Profiles get() {
        return Store.section("profiles", Profiles::new);
    }

    public List<Profile> all() {
        return profiles;
    }

    public Profile current() {
        return byId(currentId);
    }

    public void select(Profile profile) {
        currentId = profile != null ? profile.id : 0;
    }

    public Profile byId(int id) {
        for (Profile profile : profiles)
            if (profile.id == id)
                return profile;
        return null;
    }

    public Profile byName(String name) {
        for (Profile profile : profiles)
            if (profile.name.equals(name))
                return profile;
        return null;
    }

    /** A new profile, kept by the store, with the next free id. */
    public Profile add() {
        Profile profile = new Profile();
        for (Profile other : profiles)
            profile.id = Math.max(profile.id, other.id);
        profile.id++;
        keep(profile);
        return profile;
    }

    public void delete(Profile profile) {
        if (profiles.remove(profile)) {
            if (currentId == profile.id)
                currentId = 0;
            Handles.release(Handles.handleOf(profile));
        }
    }

    private void keep(Profile profile) {
        profiles.add(profile);
        Handles.add(profile);
    }

    @Override
    public JSONObject save() throws JSONException {
        JSONArray list = new JSONArray();
        for (Profile profile : profiles)
            list.put(profile.save());
        return new JSONObject().put("current", currentId).put("list", list);
    }

    @Override
    public void load(JSONObject json) throws JSONException {
        JSONArray list = json.optJSONArray("list");
        if (list == null)
            list = Builtin.get().profiles();
        for (int i = 0; i < list.length(); i++)
            keep(Profile.load(list.getJSONObject(i)));
        currentId = json.optInt("current");
    }
}
