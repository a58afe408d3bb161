// Stand-in for the native library "ObvaviaMobileFramework": a script's vibration.
package nativecore.features;

import com.obvavia.nativepeers.VibrationGenerator;

import nativecore.DevicePeer;
import nativecore.Feature;
import nativecore.Form;
import nativecore.Java;

import org.json.JSONObject;

/** Vibrates "times" times for "duration" ms with "off" ms between, or stops with "stop". */
public final class Vibrate implements Feature {
    @Override
    public void run(JSONObject args, Form form) {
        DevicePeer vibration = DevicePeer.started(form, VibrationGenerator.class);
        if (vibration == null)
            vibration = DevicePeer.start(form, args, VibrationGenerator.class);
        if (args.optBoolean("stop")) {
            Java.call(vibration.peer, "NI_stop");
            vibration.show("Vibration stopped");
            return;
        }
        Java.call(vibration.peer, "NI_start", args.optInt("duration"), args.optInt("off"), args.optInt("times"));
        vibration.show("Vibrating " + args.optInt("times") + " x " + args.optInt("duration") + " ms");
    }
}
