// Stand-in for the vendor barcode devices' SDKs (BHT, Honeywell, Zebra): a device scanner the app loads by name.
package devices;

import com.obvavia.barcode.BarcodeFormat;
import com.obvavia.barcode.BarcodeScanResult;
import com.obvavia.barcode.BarcodeScanner;

import java.util.HashMap;
import java.util.Map;

/**
 * A hardware barcode scanner: it reads from its initialisation until it is destroyed, and each
 * scan its trigger makes (handed in with {@link #scan}) goes to its listener. The device decodes
 * whatever it was set up for, so the formats and the multiple mode the app asks for change nothing.
 */
public abstract class BarcodeDevice implements BarcodeScanner {
    /** The scanner of each device kind that reads now. */
    private static final Map<Class<?>, BarcodeDevice> reading = new HashMap<>();

    private Listener listener;

    /** The device's trigger: a barcode read by the device of that kind; false when none reads. */
    public static boolean scan(Class<? extends BarcodeDevice> device, String text, BarcodeFormat format) {
        BarcodeDevice scanner = reading.get(device);
        if (scanner == null || scanner.listener == null)
            return false;
        scanner.listener.onRead(scanner, new BarcodeScanResult(text, null, format), scanner.getClass().getSimpleName());
        return true;
    }

    @Override
    public void initAsync(BarcodeScannerInitListener initListener) {
        reading.put(getClass(), this);
        initListener.onFinished(true, null);
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setDecodeFormats(BarcodeFormat... formats) {
    }

    @Override
    public void setMultipleScan(boolean multiScan) {
    }

    @Override
    public boolean startScan() {
        reading.put(getClass(), this);
        return true;
    }

    /** The scan ends as a user's would: finished, then shut down. */
    @Override
    public void stopScan() {
        if (listener != null) {
            listener.onFinished(this);
            listener.onShutdown(this);
        }
    }

    @Override
    public void destroy() {
        if (reading.get(getClass()) == this)
            reading.remove(getClass());
    }
}
