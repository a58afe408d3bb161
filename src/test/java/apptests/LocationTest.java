/*
 * Robolectric tests for location tracking, geocoding and the map, each opened from the Demo
 * profile's Device menu. Fixes are pushed through the shadow LocationManager, and timeouts are
 * reached by advancing the main looper's clock. DeviceGeocoder is installed as a shadow, so
 * geocoding answers only with the places a test has registered through know, and @After forgets
 * them. Every assertion passes the screen's texts as its message, so a failure shows what was on
 * screen.
 */
package apptests;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.maps.model.Marker;
import com.obvavia.ui.MapView;

import com.obvavia.ui.UIUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The location service, geocoding and the map, from the Device menu's Location and Map forms. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class LocationTest {
    @After
    public void forgetPlaces() {
        // Places registered with know would otherwise be found again by a later test, so the test
        // expecting "Address not found" would see them.
        DeviceGeocoder.forget();
    }

    private static AppDriver open(String form) throws Exception {
        AppDriver app = AppDriver.startDemo();
        app.tap("Device");
        app.tap(form);
        return app;
    }

    private static ShadowLocationManager device() {
        // This shadows the same LocationManager the app gets from the application, so simulated
        // fixes and removed providers reach the app.
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    private static void moveTo(double latitude, double longitude) {
        moveTo(LocationManager.GPS_PROVIDER, latitude, longitude);
    }

    private static void moveTo(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The altitude shows up on the screen as "12 m".
        location.setAltitude(12);
        location.setTime(System.currentTimeMillis());
        // Wall and elapsed times of now make the fix look fresh to the app.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        device().simulateLocation(location);
        // Listener callbacks are delivered through the main looper, so it is run before the screen
        // is read.
        AppDriver.idle();
    }

    @Test
    public void trackingReportsTheFixToTheCore() throws Exception {
        AppDriver app = open("Location");
        app.tap("Track location");
        moveTo(52.2, 0.12);
        // The fix is shown to four decimals, e.g. 52.2 as "52.2000" and 0.12 as "0.1200"; the rest
        // of the text is not checked.
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(t -> t.startsWith("Location: 52.2000, 0.1200, 12 m (")));
    }

    @Test
    public void noFixBeforeTheTimeoutIsReportedAsAFailure() throws Exception {
        AppDriver app = open("Location");
        app.tap("Track location");
        // Thirty seconds with no fix at all must end the wait with a timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(app.texts().toString(), app.texts().contains("Location: no fix (timed out)"));
    }

    /** A network fix soon after a GPS fix is not taken, and the wait for the next fix goes on. */
    @Test
    public void aNetworkFixAfterAGpsFixLeavesTheTimeoutRunning() throws Exception {
        AppDriver app = open("Location");
        app.tap("Track location");
        moveTo(52.2, 0.12);
        // A GPS fix comes at 0 s and a network fix at 10 s; 25 s later, 35 s after the GPS fix,
        // the wait must have timed out, so the network fix neither ended nor restarted it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        moveTo(LocationManager.NETWORK_PROVIDER, 52.3, 0.13);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertTrue(app.texts().toString(), app.texts().contains("Location: no fix (timed out)"));
    }

    @Test
    public void updatesStartOnceThePermissionIsGranted() throws Exception {
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        AppDriver app = AppDriver.startDemo();
        // start granted every requested permission, so location is denied again here to make the
        // app ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(location);
        app.tap("Device");
        app.tap("Location");
        app.tap("Track location");
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        // The grant is answered with the request's own code, as the system would answer; only
        // after that must a fix reach the screen.
        app.activity.onRequestPermissionsResult(request.requestCode, location,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        moveTo(52.2, 0.12);
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(t -> t.startsWith("Location: 52.2000, 0.1200, 12 m (")));
    }

    @Test
    public void aNewAccuracyIsTheDistanceBetweenUpdates() throws Exception {
        AppDriver app = open("Location");
        app.tap("Track location");
        app.tap("Track precisely");
        // "Track precisely" makes the first GPS request ask for updates every 5 m; the delta of 0
        // requires exactly 5.
        assertEquals(5, device().getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getMinUpdateDistanceMeters(), 0);
    }

    @Test
    public void withoutAGpsDeviceNothingIsTracked() throws Exception {
        // The provider is removed before the app starts, so tracking finds no GPS device from the
        // outset.
        device().removeProvider(LocationManager.GPS_PROVIDER);
        AppDriver app = open("Location");
        app.tap("Track location");
        assertTrue(app.texts().toString(), app.texts().contains("Location: no GPS device"));
    }

    @Test
    public void geocodingGoesBothWays() throws Exception {
        // Each place is a coordinate pair, a full address, then the street, town and postcode the
        // reverse lookup builds its text from.
        DeviceGeocoder.know(52.204, 0.125, "Town Hall, Market Square, Springfield", "Market Square", "Springfield", "SP1 1TH");
        DeviceGeocoder.know(52.2, 0.12, "1 Station Road, Springfield", "Station Road", "Springfield", "SP1 2ST");
        AppDriver app = open("Location");
        app.tap("Find the town hall");
        // The forward lookup shows the town hall's registered coordinates to four decimals.
        assertTrue(app.texts().toString(), app.texts().contains("Found at 52.2040, 0.1250"));
        app.tap("What is at the office?");
        assertTrue(app.texts().toString(), app.texts().contains("Address: 1 Station Road, SP1 2ST Springfield, United Kingdom"));
    }

    @Test
    public void anUnknownAddressIsNotFound() throws Exception {
        AppDriver app = open("Location");
        app.tap("Find the town hall");
        assertTrue(app.texts().toString(), app.texts().contains("Address not found"));
    }

    @Test
    public void theMapShowsItsPinsTheCurrentAddressAndThePinTapped() throws Exception {
        DeviceGeocoder.know(52.204, 0.125, "Town Hall, Market Square, Springfield, United Kingdom", "Market Square", "Springfield", "SP1 1TH");
        DeviceGeocoder.know(52.2, 0.12, "1 Station Road, Springfield", "Station Road", "Springfield", "SP1 2ST");
        AppDriver app = open("Map");
        MapView map = UIUtil.findFirstChildOfType(app.screen(), MapView.class);
        // Pins are added from a worker thread, so the main looper is run every 20 ms of real time
        // until two markers exist or 10 s have passed.
        for (long end = System.currentTimeMillis() + 10000; markers(map).size() < 2 && System.currentTimeMillis() < end; Thread.sleep(20))
            AppDriver.idle();
        // the town hall's marker is where the device's geocoder put its address
        Marker hall = markers(map).get(1);
        assertEquals("Town Hall", hall.getTitle());
        assertEquals(52.204, hall.getPosition().latitude, 0);
        assertEquals(0.125, hall.getPosition().longitude, 0);

        moveTo(52.2, 0.12);
        // The current address comes from the reverse lookup of the simulated fix at the office's
        // registered coordinates.
        assertTrue(app.texts().toString(), app.texts().contains("Address: 1 Station Road, SP1 2ST Springfield"));

        // the camera is on the first pin: a tap in the map's middle hits it
        AppDriver.touch(map, map.getWidth() / 2f, map.getHeight() / 2f);
        // The tapped pin shows its title "Office", and the form reports the pin that was tapped.
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("Office", "Pin: office")));
    }

    /** The markers on the map, in the order the pin worker added them from its own thread. */
    @SuppressWarnings("unchecked")
    private static List<Marker> markers(MapView map) {
        // A one-element array lets the callback hand the map out of the lambda; idle runs the
        // callback if it was posted.
        Object[] googleMap = new Object[1];
        map.getMapAsync(ready -> googleMap[0] = ready);
        AppDriver.idle();
        // The list is copied, so markers the worker adds later do not change the list returned to
        // the caller.
        return new ArrayList<>((List<Marker>) nativecore.Java.field(googleMap[0], "mMarkers"));
    }
}
