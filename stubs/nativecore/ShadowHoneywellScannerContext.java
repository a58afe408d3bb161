// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.readercontext.HoneywellScannerContext.
package nativecore;

import com.obvavia.longrange.readercontext.HoneywellScannerContext;

import nativecore.features.BarcodeReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HoneywellScannerContext.class)
public class ShadowHoneywellScannerContext {
    @Implementation
    protected void _onScanned(long peer, String text, int format) {
        Handles.get(peer, BarcodeReader.class).read(text, format);
    }

    @Implementation
    protected void _onActiviteFinished(long peer, boolean success, String message) {
        Handles.get(peer, BarcodeReader.class).activated(success, message);
    }
}
