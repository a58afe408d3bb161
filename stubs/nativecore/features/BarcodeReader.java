// Stand-in for the native library "ObvaviaMobileFramework": its hardware barcode readers (BHT, Honeywell, ZEBRA).
package nativecore.features;

import nativecore.Form;
import nativecore.Handles;
import nativecore.Java;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Activates the reader context of the arguments' "device" (BHT, Honeywell or ZEBRA), which reads
 * until "deactivate" is called for that device.
 */
public class BarcodeReader extends BarcodeFeature {
    private static final Map<String, BarcodeReader> active = new HashMap<>();

    private String device;
    private Object context;

    @Override
    public void run(JSONObject args, Form form) throws Exception {
        String device = args.getString("device");
        BarcodeReader reader = active.remove(device);
        if (reader != null)
            reader.deactivate();
        if (args.optBoolean("deactivate")) {
            if (reader != null)
                reader.show(device + " stopped");
            return;
        }
        this.device = device;
        start(args, form);
        context = Java.newPeer(Java.load("com.obvavia.longrange.readercontext." + device + "ScannerContext"), handle);
        active.put(device, this);
        Java.call(context, "NI_activate");
    }

    public void activated(boolean success, String message) {
        show(device + (success ? " ready" : " failed: " + message));
    }

    private void deactivate() {
        Java.call(context, "NI_deactivate");
        Handles.release(handle);
    }
}
