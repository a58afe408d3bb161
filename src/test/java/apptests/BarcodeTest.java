/*
 * Robolectric tests that drive the demo app to its barcode forms and check the text each form
 * shows after a read. Camera reads work by feeding built preview frames through DeviceCamera, and
 * device scanner reads go through BarcodeDevice.scan. start() registers two cameras before the app
 * launches. A camera test must create the preview surfaces with Devices.surfacesCreated before
 * calling show, because the frame is sized from the running camera's preview. Device scanner tests
 * must press a scanner's Start button before a scan can reach the form.
 */
package apptests;

import android.Manifest;
import android.os.Looper;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.obvavia.barcode.bht.BHTScanner;
import com.obvavia.barcode.honeywell.HoneywellScanner;
import com.obvavia.barcode.zebra.ZebraScanner;

import devices.BarcodeDevice;
import devices.DeviceCamera;
import nativecore.App;
import nativecore.Element;
import nativecore.ShadowLRBarcode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Barcode scanning with the camera (Google and ZBar engines) and with device scanners. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
    /**
     * EAN-13 data used wherever a read is expected; results show it followed by its format in
     * brackets, as "(EAN_13)".
     */
    private static final String EAN = "4006381333931";

    private AppDriver app;

    @Before
    public void start() throws Exception {
        // Registered before the demo starts, so the camera screens opened later find a back and a
        // front camera.
        Devices.cameras();
        app = AppDriver.startDemo();
        app.tap("Camera and barcodes");
    }

    private static Element element(String id) {
        // Looks the id up in the form that is active at the call, so after a tap that opens
        // another form it finds that form's element.
        return App.activeForm().element(id);
    }

    private static String text(String id) {
        return element(id).text("text");
    }

    /** A finger's tap on the form's button. */
    private void press(String button) {
        AppDriver.touch(app.find(button));
    }

    /** The camera sees the barcode. */
    private void show(String text, BarcodeFormat format) throws Exception {
        // The assertion fails if the camera does not take the frame; idle then lets the engine's
        // result reach the form.
        assertTrue(DeviceCamera.frame(Devices.barcodeFrame(text, format)));
        AppDriver.idle();
    }

    @Test
    public void googleEngineReadsABarcodeForTheScannerFeature() throws Exception {
        app.tap("Barcode scanning");
        press("Scan with Google");
        // Without created surfaces no preview runs, and show would have no preview size to build
        // its frame from.
        Devices.surfacesCreated(app);
        show(EAN, BarcodeFormat.EAN_13);

        assertEquals(EAN + " (EAN_13)", text("scanned"));
        // The form's own button shows again, so the Google scan screen closed after its single
        // read.
        assertTrue(app.texts().contains("Scan with Google"));
    }

    @Test
    public void zbarEngineReadsTheAllowedBarcodesForTheCameraScannerPeer() throws Exception {
        app.tap("Barcode scanning");
        press("Scan with ZBar");
        Devices.surfacesCreated(app);
        // The QR frame comes first and must leave no trace in the result, because QR is not among
        // the formats this scan allows.
        show("NOT ALLOWED", BarcodeFormat.QR_CODE);
        show(EAN, BarcodeFormat.EAN_13);
        // A second of main-looper time passes before the next frame is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        show("CODE-128", BarcodeFormat.CODE_128);
        // The ZBar screen keeps reading until Done; its reads are joined in order with ", ".
        Devices.action(app, "Done");

        assertEquals(EAN + " (EAN_13), CODE-128 (CODE_128)", text("scanned"));
    }

    @Test
    public void zbarEngineKeepsASemicolonInTheData() throws Exception {
        app.tap("Barcode scanning");
        press("Scan with ZBar");
        Devices.surfacesCreated(app);
        show("A;B", BarcodeFormat.CODE_128);
        Devices.action(app, "Done");

        assertEquals("A;B (CODE_128)", text("scanned"));
    }

    @Test
    public void barcodeElementReadsWithTheCamera() throws Exception {
        app.tap("Barcode scanning");
        // Clicks each shown view under the barcode element's outer view that has both a tag and a
        // click listener, which opens the element's camera scan.
        for (View button : Devices.views(element("barcode").peer.getOuterView(), View.class))
            if (button.getTag() != null && button.hasOnClickListeners())
                button.performClick();
        AppDriver.idle();
        Devices.surfacesCreated(app);
        show(EAN, BarcodeFormat.EAN_13);

        assertTrue(app.texts().contains(EAN));
        // The first recorded item holds the data, then the source, which is BUILTIN for a camera
        // read.
        Object[] read = ShadowLRBarcode.items(element("barcode")).get(0);
        assertEquals(EAN, read[0]);
        assertEquals("BUILTIN", read[1]);
    }

    @Test
    public void scanRefusedForWantOfCameraPermissionIsReported() throws Exception {
        // Denied before the scan, so the form gets its no-read text instead of a camera screen.
        shadowOf(app.activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        app.tap("Barcode scanning");
        press("Scan with ZBar");

        assertEquals("No barcode read", text("scanned"));
    }

    @Test
    public void pausingDuringAScanEndsIt() throws Exception {
        app.tap("Barcode scanning");
        press("Scan with Google");
        Devices.surfacesCreated(app);
        app.controller.pause();
        AppDriver.idle();

        assertEquals("No barcode read", text("scanned"));
        // Null parameters show that the camera was released when the activity paused.
        assertNull(DeviceCamera.parameters());
    }

    @Test
    public void eachDeviceScannerHandsItsScanToTheCore() throws Exception {
        app.tap("Device scanners");
        String[] buttons = {"Start BHT", "Start Honeywell", "Start Zebra"};
        Class<?>[] devices = {BHTScanner.class, HoneywellScanner.class, ZebraScanner.class};
        // buttons[i] starts devices[i]; each round scans "A" plus its index, so an earlier
        // scanner's read cannot match the later assertion.
        for (int i = 0; i < devices.length; i++) {
            press(buttons[i]);
            assertTrue(text("read").endsWith(" ready"));
            assertTrue(BarcodeDevice.scan(devices[i].asSubclass(BarcodeDevice.class), "A" + i, com.obvavia.barcode.BarcodeFormat.CODE_39));
            AppDriver.idle();
            assertEquals("A" + i + " (CODE_39)", text("read"));
        }
    }

    @Test
    public void aStoppedDeviceScannerReadsNoMore() throws Exception {
        app.tap("Device scanners");
        press("Start BHT");
        press("Stop BHT");

        assertEquals("BHT stopped", text("read"));
        // scan returns false because the stopped scanner no longer takes the read.
        assertFalse(BarcodeDevice.scan(BHTScanner.class, "A", com.obvavia.barcode.BarcodeFormat.CODE_39));
    }
}
