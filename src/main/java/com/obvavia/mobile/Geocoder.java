/*
 * Wraps the platform Geocoder to turn an address into a latitude/longitude pair, and a coordinate
 * into semicolon-separated address lines. Failures are logged through Application.trace instead of
 * thrown.
 */
package com.obvavia.mobile;

import android.location.Address;

import com.obvavia.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Geocoder {
    
    public static Object[] NI_forwardGeocoding(String address) {
        
        // Preset to zeros, but returned only when an address was found; otherwise the method
        // returns null.
        Double[] result = new Double[2];
        boolean success = false;

        result[0] = result[1] = 0d;
        try {
            android.location.Geocoder geocoder = new android.location.Geocoder(Application.getAppContext());
            List<Address> addresses = geocoder.getFromLocationName(address, 1);
            
            if (addresses != null) {
                // At most one address is requested; if more came back, the last one would win.
                for (Address add : addresses) {   
                    result[0] = add.getLatitude();
                    result[1] = add.getLongitude();  
                    success = true;
                }
            }
        } catch (Exception e) {
            Application.trace("obvavia.mobile.Geocoder, failed to forward geocoding address: " + address + "; error msg: " + e.getMessage());
        }
        
        return success ? result : null;
    }

    /**
     * Asks for up to five addresses in the locale built from the two codes and returns one line
     * for each. On failure the array holds only the lines built before the exception, which may be
     * none.
     */
    public static String[] NI_reverseGeocoding(double latitude, double longitude, String languageCode, String countryCode) {
        
        List<String> result = new ArrayList<String>();
        
        try {
            Locale loc = new Locale(languageCode, countryCode);
            android.location.Geocoder geocoder = new android.location.Geocoder(Application.getAppContext(), loc);
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 5);
            
            if (addresses != null) {
                for (Address add : addresses) {   
                    // Eight fields in GeoPlacemark order, street first. String concatenation turns
                    // a null field into the text null, as in "Main St;Springfield;null;…".
                    String line = GeoPlacemark.getStreetName(add) + ";" + add.getLocality() + ";" + add.getSubLocality() +
                            ";" + add.getAdminArea() + ";" + add.getSubAdminArea() + ";" +
                            add.getPostalCode() + ";" + add.getCountryName() + ";" + add.getCountryCode();
                    
                    result.add(line);
                }
            }
        } catch (Exception e) {
            Application.trace("obvavia.mobile.Geocoder, failed to reverse geocoding coordinate: " + latitude + "," + longitude + "; error msg: " + e.getMessage());
        }
        
       return result.toArray(new String[result.size()]);
    }
}
