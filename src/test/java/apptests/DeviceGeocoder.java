package apptests;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoding service for tests: it knows the places a test gives it. Robolectric's own
 * ShadowGeocoder keeps its answers on each Geocoder, which the app makes itself, and it has no
 * synchronous forward geocoding.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    /**
     * Static, so shared by every Geocoder the app makes; places stay from test to test until
     * forget() is called.
     */
    private static final List<Address> places = new ArrayList<>();

    /** A place: its address lines, then street, locality and postal code. */
    public static void know(double latitude, double longitude, String line, String street, String locality, String postalCode) {
        Address address = new Address(Locale.UK);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setAddressLine(0, line);
        address.setThoroughfare(street);
        address.setLocality(locality);
        address.setPostalCode(postalCode);
        address.setCountryName("United Kingdom");
        address.setCountryCode("GB");
        places.add(address);
    }

    public static void forget() {
        places.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        // Reports the service as present, so the app goes on to use it.
        return true;
    }

    /** The known places within 100 m, nearest first. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        // Strictly under 100 m, as measured by Location.distanceBetween in metres.
        for (Address place : places)
            if (distance(place, latitude, longitude) < 100)
                found.add(place);
        found.sort((a, b) -> Float.compare(distance(a, latitude, longitude), distance(b, latitude, longitude)));
        // At most maxResults places; a maxResults of 0 gives an empty list.
        return found.subList(0, Math.min(maxResults, found.size()));
    }

    /** The known places whose first address line has each word of the name. */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address place : places) {
            boolean matches = true;
            // Matching ignores case. A name starting with a space or comma gives an empty first
            // word, which every line contains.
            for (String word : locationName.toLowerCase(Locale.ROOT).split("[\\s,]+"))
                matches &= place.getAddressLine(0).toLowerCase(Locale.ROOT).contains(word);
            // Places come in the order they were made known, not ranked; scanning goes on past
            // maxResults but adds nothing more.
            if (matches && found.size() < maxResults)
                found.add(place);
        }
        return found;
    }

    private static float distance(Address place, double latitude, double longitude) {
        float[] results = new float[1];
        Location.distanceBetween(place.getLatitude(), place.getLongitude(), latitude, longitude, results);
        return results[0];
    }
}
