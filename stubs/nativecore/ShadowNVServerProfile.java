// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.NVServerProfile.
package nativecore;

import com.obvavia.longrange.NVServerProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.List;

/** Each field of a profile the store keeps; strings are never null. */
@Implements(NVServerProfile.class)
public class ShadowNVServerProfile {
    private static Profiles.Profile profile(long handle) {
        return Handles.get(handle, Profiles.Profile.class);
    }

    @Implementation
    protected static long[] _getAllProfiles() {
        List<Profiles.Profile> all = Profiles.get().all();
        long[] handles = new long[all.size()];
        for (int i = 0; i < handles.length; i++)
            handles[i] = Handles.handOut(all.get(i));
        return handles;
    }

    /** A new profile is local when every profile there is local. */
    @Implementation
    protected static long _newLocalProfileIfAllLocalProfiles() {
        boolean allLocal = !Profiles.get().all().isEmpty();
        for (Profiles.Profile profile : Profiles.get().all())
            allLocal &= profile.isLocal;
        Profiles.Profile profile = Profiles.get().add();
        profile.isLocal = allLocal;
        return Handles.handOut(profile);
    }

    @Implementation
    protected static long _newProfile() {
        return Handles.handOut(Profiles.get().add());
    }

    @Implementation
    protected static void deleteCurrentProfileLocalDB() {
        Profiles.Profile profile = Profiles.get().current();
        if (profile != null)
            deleteDatabase(profile);
    }

    @Implementation
    protected static void deleteLocalDB(long profile) {
        deleteDatabase(profile(profile));
    }

    @Implementation
    protected static void deleteProfile(long profile) {
        Profiles.get().delete(profile(profile));
    }

    /** True while the store keeps the profile. */
    @Implementation
    protected static boolean exists(long profile) {
        return Profiles.get().all().contains(profile(profile));
    }

    @Implementation
    protected static boolean getIsLocal(long profile) {
        return profile(profile).isLocal;
    }

    @Implementation
    protected static boolean isCurrentProfileLocal() {
        Profiles.Profile profile = Profiles.get().current();
        return profile != null && profile.isLocal;
    }

    @Implementation
    protected static boolean getAllowAnySSLCert(long profile) {
        return profile(profile).allowAnySSLCert;
    }

    @Implementation
    protected static void setAllowAnySSLCert(long profile, boolean value) {
        profile(profile).allowAnySSLCert = value;
    }

    @Implementation
    protected static String getApplicationSchema(long profile) {
        return profile(profile).schema;
    }

    @Implementation
    protected static void setApplicationSchema(long profile, String value) {
        profile(profile).schema = value != null ? value : "";
    }

    @Implementation
    protected static String getDocumentServerUserPassword(long profile) {
        return profile(profile).docPassword;
    }

    @Implementation
    protected static void setDocumentServerUserPassword(long profile, String value) {
        profile(profile).docPassword = value != null ? value : "";
    }

    @Implementation
    protected static String getDocumentServerUserProfile(long profile) {
        return profile(profile).docUser;
    }

    @Implementation
    protected static void setDocumentServerUserProfile(long profile, String value) {
        profile(profile).docUser = value != null ? value : "";
    }

    @Implementation
    protected static String getIBMIUserPassword(long profile) {
        return profile(profile).ibmiPassword;
    }

    @Implementation
    protected static void setIBMIUserPassword(long profile, String value) {
        profile(profile).ibmiPassword = value != null ? value : "";
    }

    @Implementation
    protected static String getIBMIUserProfile(long profile) {
        return profile(profile).ibmiUser;
    }

    @Implementation
    protected static void setIBMIUserProfile(long profile, String value) {
        profile(profile).ibmiUser = value != null ? value : "";
    }

    @Implementation
    protected static String getObvaviaLanguage(long profile) {
        return profile(profile).language;
    }

    @Implementation
    protected static void setObvaviaLanguage(long profile, String value) {
        profile(profile).language = value != null ? value : "";
    }

    @Implementation
    protected static String getObvaviaPartition(long profile) {
        return profile(profile).partition;
    }

    @Implementation
    protected static void setObvaviaPartition(long profile, String value) {
        profile(profile).partition = value != null ? value : "";
    }

    @Implementation
    protected static int getPort(long profile) {
        return profile(profile).port;
    }

    @Implementation
    protected static void setPort(long profile, int value) {
        profile(profile).port = value;
    }

    @Implementation
    protected static String getProfileName(long profile) {
        return profile(profile).name;
    }

    @Implementation
    protected static void setProfileName(long profile, String value) {
        profile(profile).name = value != null ? value : "";
    }

    @Implementation
    protected static boolean getReadOnly(long profile) {
        return profile(profile).readOnly;
    }

    @Implementation
    protected static void setReadOnly(long profile, boolean value) {
        profile(profile).readOnly = value;
    }

    @Implementation
    protected static String getServer(long profile) {
        return profile(profile).server;
    }

    @Implementation
    protected static void setServer(long profile, String value) {
        profile(profile).server = value != null ? value : "";
    }

    @Implementation
    protected static boolean getUseSSL(long profile) {
        return profile(profile).useSSL;
    }

    @Implementation
    protected static void setUseSSL(long profile, boolean value) {
        profile(profile).useSSL = value;
    }

    /** The profile's local database file, where Sys answers the current one's. */
    static File database(Profiles.Profile profile) {
        return new File(Core.cacheFolder(), "databases/" + profile.id + ".db");
    }

    private static void deleteDatabase(Profiles.Profile profile) {
        File database = database(profile);
        if (database.delete())
            Core.log("deleted the local database " + database);
    }
}
