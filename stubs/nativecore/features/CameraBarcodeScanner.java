// Stand-in for the native library "ObvaviaMobileFramework": its camera barcode scanner (the ZBar scanner screen).
package nativecore.features;

import com.obvavia.nativepeers.CameraBarcodeScannerPeer;

import nativecore.Form;
import nativecore.Java;

import org.json.JSONObject;

/**
 * Shows the camera scanner for the arguments' "formats" (BarcodeFormat codes), one barcode or
 * "multiple"; the barcodes come back all together when it closes.
 */
public class CameraBarcodeScanner extends BarcodeFeature {
    @Override
    public void run(JSONObject args, Form form) {
        start(args, form);
        Object peer = Java.newPeer(CameraBarcodeScannerPeer.class, handle);
        Java.call(peer, "NI_presentScanner", args.optBoolean("multiple"), true, BarcodeScannerFeature.formats(args));
    }

    public void completed(String[] texts, int[] formats) {
        for (int i = 0; i < texts.length; i++)
            read(texts[i], formats[i]);
        ended();
    }
}
