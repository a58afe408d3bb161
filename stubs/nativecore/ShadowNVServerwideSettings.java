// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.NVServerwideSettings.
package nativecore;

import com.obvavia.longrange.NVServerwideSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A server profile's server-wide settings: where its server provides its services (documents among them). */
@Implements(NVServerwideSettings.class)
public class ShadowNVServerwideSettings {
    private static final class Serverwide {
        final Profiles.Profile profile;

        Serverwide(Profiles.Profile profile) {
            this.profile = profile;
        }
    }

    @Implementation
    protected static long _createWithServerProfile(long serverProfile) {
        return Handles.add(new Serverwide(Handles.get(serverProfile, Profiles.Profile.class)));
    }

    /** The profile's server as a URL: http(s)://server:port/ */
    @Implementation
    protected static String getServicesProviderUrl(long nativeInstance) {
        Profiles.Profile profile = Handles.get(nativeInstance, Serverwide.class).profile;
        return (profile.useSSL ? "https" : "http") + "://" + profile.server + ":" + profile.port + "/";
    }
}
