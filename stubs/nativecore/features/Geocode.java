// Stand-in for the native library "ObvaviaMobileFramework": a script's geocoding of an address or a coordinate.
package nativecore.features;

import com.obvavia.mobile.Geocoder;

import nativecore.DevicePeer;
import nativecore.Feature;
import nativecore.Form;
import nativecore.Java;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Finds the coordinate of the args' "address", or the address at the args' "latitude" and
 * "longitude", through the platform's geocoder, and shows it on the form's "result" label.
 */
public final class Geocode implements Feature {
    @Override
    public void run(JSONObject args, Form form) {
        if (args.has("address")) {
            Object[] coordinate = (Object[]) Java.callStatic(Geocoder.class, "NI_forwardGeocoding", args.optString("address"));
            DevicePeer.show(form, coordinate == null ? "Address not found"
                    : String.format(Locale.US, "Found at %.4f, %.4f", (Double) coordinate[0], (Double) coordinate[1]));
            return;
        }
        // street;locality;subLocality;adminArea;subAdminArea;postalCode;country;countryCode
        String[] addresses = (String[]) Java.callStatic(Geocoder.class, "NI_reverseGeocoding",
                args.optDouble("latitude"), args.optDouble("longitude"), "en", "US");
        if (addresses.length == 0) {
            DevicePeer.show(form, "No address here");
            return;
        }
        String[] fields = addresses[0].split(";", -1);
        DevicePeer.show(form, "Address: " + fields[0].trim() + ", " + fields[5] + " " + fields[1] + ", " + fields[6]);
    }
}
