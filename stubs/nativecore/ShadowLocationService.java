// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.nativepeers.LocationService.
package nativecore;

import com.obvavia.nativepeers.LocationService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Locale;

/** A location update reaches the script that started the service: its form shows it. */
@Implements(LocationService.class)
public class ShadowLocationService {
    @Implementation
    protected void _updateLocation(long peer, boolean success, double latitude, double longitude, double altitude, long ageInMilliseconds) {
        DevicePeer.of(peer).show(success
                ? String.format(Locale.US, "Location: %.4f, %.4f, %.0f m (%d ms old)", latitude, longitude, altitude, ageInMilliseconds)
                : "Location: no fix (timed out)");
    }
}
