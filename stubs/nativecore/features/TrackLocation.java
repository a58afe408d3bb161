// Stand-in for the native library "ObvaviaMobileFramework": a script's request for the device's location.
package nativecore.features;

import com.obvavia.nativepeers.LocationService;

import nativecore.DevicePeer;
import nativecore.Feature;
import nativecore.Form;
import nativecore.Java;

import org.json.JSONObject;

/**
 * Starts the form's location service with the update frequency (1 low to 4 maximum), accuracy (m),
 * maximum age and timeout (ms) of the args, or stops it with frequency 0. What the service
 * reports shows on the form's "result" label (ShadowLocationService).
 */
public final class TrackLocation implements Feature {
    @Override
    public void run(JSONObject args, Form form) {
        DevicePeer service = DevicePeer.started(form, LocationService.class);
        int frequency = args.optInt("frequency", 2);
        if (frequency == 0) {
            if (service != null) {
                Java.call(service.peer, "NI_setUpdateFrequency", 0);
                service.release();
            }
            DevicePeer.show(form, "Location: stopped");
            return;
        }
        if (!(Boolean) Java.callStatic(LocationService.class, "NI_hasGPSDevice")) {
            DevicePeer.show(form, "Location: no GPS device");
            return;
        }
        if (service == null)
            service = DevicePeer.start(form, args, LocationService.class);
        // set up before it starts: the service asks for the permission once
        Java.call(service.peer, "NI_setAccuracy", (float) args.optDouble("accuracy", 0));
        Java.call(service.peer, "NI_setMaxAcceptableCoordinateAge", args.optLong("maxAge", 0));
        Java.call(service.peer, "NI_setTimeout", args.optLong("timeout", 0));
        Java.call(service.peer, "NI_setUpdateFrequency", frequency);
        DevicePeer.show(form, "Location: waiting");
    }
}
