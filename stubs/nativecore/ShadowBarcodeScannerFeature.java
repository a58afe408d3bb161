// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.appfeatures.BarcodeScannerFeature.
package nativecore;

import com.obvavia.longrange.appfeatures.BarcodeScannerFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The scanner's options and its reports, from and to the feature the core started. */
@Implements(BarcodeScannerFeature.class)
public class ShadowBarcodeScannerFeature {
    private static nativecore.features.BarcodeScannerFeature feature(long peer) {
        return Handles.get(peer, nativecore.features.BarcodeScannerFeature.class);
    }

    @Implementation
    protected int _getScannerEngine(long peer) {
        return feature(peer).engine;
    }

    @Implementation
    protected int _getCameraPosition(long peer) {
        return feature(peer).camera;
    }

    @Implementation
    protected boolean _getFlashOn(long peer) {
        return feature(peer).flash;
    }

    @Implementation
    protected int _getViewfinderWidth(long peer) {
        return feature(peer).viewfinderWidth;
    }

    @Implementation
    protected int _getViewfinderHeight(long peer) {
        return feature(peer).viewfinderHeight;
    }

    @Implementation
    protected void _onScanned(long peer, String text, int format) {
        feature(peer).read(text, format);
    }

    @Implementation
    protected void _onDismissed(long peer) {
        feature(peer).ended();
    }
}
