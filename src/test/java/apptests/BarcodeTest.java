package apptests;

import com.google.zxing.BarcodeFormat;
import com.obvavia.barcode.bht.BHTScanner;
import com.obvavia.barcode.honeywell.HoneywellScanner;
import com.obvavia.barcode.zebra.ZebraScanner;

import devices.BarcodeDevice;
import devices.DeviceCamera;
import nativecore.App;
import nativecore.Element;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J23: barcode scanning with the camera (Google and ZBar engines) and with device scanners. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
    private static final String EAN = "4006381333931";

    private AppDriver app;

    @Before
    public void start() throws Exception {
        Devices.cameras();
        app = AppDriver.startDemo();
        app.tap("Camera and barcodes");
    }

    private static Element element(String id) {
        return App.activeForm().element(id);
    }

    private static String text(String id) {
        return element(id).text("text");
    }

    /** A finger's tap on the form's button. */
    private void press(String button) {
        Devices.touch(app.find(button));
    }

    /** The camera sees the barcode. */
    private void show(String text, BarcodeFormat format) throws Exception {
        assertTrue(DeviceCamera.frame(Devices.barcodeFrame(text, format)));
        AppDriver.idle();
    }

    @Test
    public void googleEngineReadsABarcodeForTheScannerFeature() throws Exception {
        app.tap("Barcode scanning");
        press("Scan with Google");
        Devices.surfacesCreated(app);
        show(EAN, BarcodeFormat.EAN_13);

        assertEquals(EAN + " (EAN_13)", text("scanned"));
        assertTrue(app.texts().contains("Scan with Google"));
    }

    @Test
    public void zbarEngineReadsABarcodeForTheCameraScannerPeer() throws Exception {
        app.tap("Barcode scanning");
        press("Scan with ZBar");
        Devices.surfacesCreated(app);
        show(null, null);
        show("CODE-128", BarcodeFormat.CODE_128);

        assertEquals("CODE-128 (CODE_128)", text("scanned"));
    }

    @Test
    public void eachDeviceScannerHandsItsScanToTheCore() throws Exception {
        app.tap("Device scanners");
        String[] buttons = {"Start BHT", "Start Honeywell", "Start Zebra"};
        Class<?>[] devices = {BHTScanner.class, HoneywellScanner.class, ZebraScanner.class};
        for (int i = 0; i < devices.length; i++) {
            press(buttons[i]);
            assertTrue(text("read").endsWith(" ready"));
            assertTrue(BarcodeDevice.scan(devices[i].asSubclass(BarcodeDevice.class), "A" + i, com.obvavia.barcode.BarcodeFormat.CODE_39));
            AppDriver.idle();
            assertEquals("A" + i + " (CODE_39)", text("read"));
        }
    }
}
