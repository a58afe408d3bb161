/*
 * Connects a Honeywell barcode scanner, loaded by class name, to a native peer object. Activation
 * registers this class as the listener, keeps the scanner in multiple-scan mode and reports the
 * asynchronous init result through _onActiviteFinished. After that, every read is sent to native
 * code as its text and integer format. NI_deactivate destroys the scanner but keeps the reference
 * in mScanner.
 */
package com.obvavia.longrange.readercontext;

import com.obvavia.Application;
import com.obvavia.NativePeer;
import com.obvavia.barcode.BarcodeScanResult;
import com.obvavia.barcode.BarcodeScanner;

public class HoneywellScannerContext extends NativePeer implements BarcodeScanner.Listener {

    private BarcodeScanner mScanner;

    @SuppressWarnings("unused")
    public void NI_activate() {
        try {
            // The scanner implementation is looked up by class name at runtime
            Object honeywellScanner = Class.forName("com.obvavia.barcode.honeywell.HoneywellScanner").getConstructor().newInstance();
            if (honeywellScanner != null) {
                if (honeywellScanner instanceof BarcodeScanner) {
                    mScanner = (BarcodeScanner) honeywellScanner;
                    mScanner.setListener(this);
                    mScanner.setMultipleScan(true);
                    mScanner.initAsync(new BarcodeScanner.BarcodeScannerInitListener() {
                        @Override
                        public void onFinished(boolean success, String error) {
                            // peer() is read when init completes, so native code receives the
                            // handle of this object at that point.
                            _onActiviteFinished(peer(), success, error);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // The failure is traced and printed, and in this case no activation result reaches
            // native code.
            Application.trace("HoneywellScannerContext - failed to active. " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onRead(BarcodeScanner scanner, BarcodeScanResult result, String message) {
        _onScanned(peer(), result.getText(), result.getBarcodeFormat().toInt());
    }

    /**
     * Finish and shutdown are ignored; only reads and the init result cross to native code.
     */
    @Override
    public void onFinished(BarcodeScanner scanner) {}

    @Override
    public void onShutdown(BarcodeScanner scanner) {}

    @SuppressWarnings("unused")
    public void NI_deactivate() {
        if (mScanner != null)
            mScanner.destroy();
    }

    private native void _onScanned(long pOwner, String result, int format);
    private native void _onActiviteFinished(long pOwner, boolean success, String message);
}
