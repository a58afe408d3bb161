// Stand-in for the native library "ObvaviaMobileFramework": its barcode scanner feature (the camera scanner screen).
package nativecore.features;

import nativecore.Form;
import nativecore.Java;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the barcode scanner with the arguments' options: "multiple", "formats" (BarcodeFormat
 * codes), "engine" (2 = Google, else ZBar), "camera", "flash", "viewfinder" [w, h] in percent.
 */
public class BarcodeScannerFeature extends BarcodeFeature {
    public int engine;
    public int camera;
    public boolean flash;
    public int viewfinderWidth;
    public int viewfinderHeight;

    @Override
    public void run(JSONObject args, Form form) {
        start(args, form);
        engine = args.optInt("engine", 1);
        camera = args.optInt("camera", 1);
        flash = args.optBoolean("flash");
        JSONArray viewfinder = args.optJSONArray("viewfinder");
        viewfinderWidth = viewfinder != null ? viewfinder.optInt(0) : 0;
        viewfinderHeight = viewfinder != null ? viewfinder.optInt(1) : 0;
        Object peer = Java.newPeer(com.obvavia.longrange.appfeatures.BarcodeScannerFeature.class, handle);
        Java.call(peer, "NI_setOptions", args.optBoolean("multiple"));
        Java.call(peer, "NI_setAllowdSymbologies", formats(args));
        Java.call(peer, "NI_present");
    }

    static int[] formats(JSONObject args) {
        JSONArray formats = args.optJSONArray("formats");
        int[] codes = new int[formats != null ? formats.length() : 0];
        for (int i = 0; i < codes.length; i++)
            codes[i] = formats.optInt(i);
        return codes;
    }
}
