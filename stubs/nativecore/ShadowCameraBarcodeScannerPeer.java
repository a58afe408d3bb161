// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.nativepeers.CameraBarcodeScannerPeer.
package nativecore;

import com.obvavia.nativepeers.CameraBarcodeScannerPeer;

import nativecore.features.CameraBarcodeScanner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CameraBarcodeScannerPeer.class)
public class ShadowCameraBarcodeScannerPeer {
    @Implementation
    protected void _onScanCompleted(long peer, String[] texts, int[] formats) {
        Handles.get(peer, CameraBarcodeScanner.class).completed(texts, formats);
    }
}
