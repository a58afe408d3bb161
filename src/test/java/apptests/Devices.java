/*
 * Helpers that act for the user and for the hardware in the camera tests. They register camera
 * infos in ShadowCamera, and fire the surfaceCreated callbacks of shown surfaces with a holder
 * that reports the view's size. They also find shown views, choose action-bar items from a freshly
 * built options menu, and build JPEG photos and NV21 preview frames. barcodeFrame needs a running
 * camera, because it takes its size from DeviceCamera.parameters().
 */
package apptests;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import devices.DeviceCamera;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What a user does with the device's camera in the tests: its cameras, screens' actions, pictures and barcodes. */
final class Devices {
    /**
     * Holds static helpers only.
     */
    private Devices() {
    }

    /** A phone's two cameras, the back one turned 90 degrees, as most are. */
    static void cameras() {
        // Cleared first, so calls in successive tests leave exactly the two cameras registered at
        // ids 0 and 1.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    /** The screen's surfaces come up with their views' sizes, as when a camera screen shows on a device. */
    static void surfacesCreated(AppDriver app) {
        for (SurfaceView surface : views(app.activity.getWindow().getDecorView(), SurfaceView.class)) {
            SurfaceHolder fake = surface.getHolder();
            Rect frame = new Rect(0, 0, surface.getWidth(), surface.getHeight());
            // The proxy answers getSurfaceFrame with the view's own bounds and passes every other
            // call to the fake holder.
            SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                    new Class<?>[] {SurfaceHolder.class},
                    (proxy, method, args) -> method.getName().equals("getSurfaceFrame") ? frame : method.invoke(fake, args));
            for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
                callback.surfaceCreated(holder);
        }
        // Lets what the callbacks posted, such as the preview start, run.
        AppDriver.idle();
    }

    /** The views of the type shown under the view. */
    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Only shown views are added; the walk still enters hidden groups, but isShown is false
        // below a hidden ancestor, so nothing there is added.
        if (type.isInstance(view) && view.isShown())
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    /** Chooses the action bar's visible and enabled action with the title. */
    static void action(AppDriver app, String title) {
        Activity activity = app.activity;
        // The menu is built afresh by onCreateOptionsMenu on each call, so it reflects the
        // activity's current state.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && item.isEnabled() && title.contentEquals(item.getTitle())) {
                activity.onOptionsItemSelected(item);
                AppDriver.idle();
                return;
            }
        }
        // The failure names the visible titles, which helps show which screen was up.
        throw new AssertionError("no action \"" + title + "\" in " + actions(app));
    }

    static List<String> actions(AppDriver app) {
        RoboMenu menu = new RoboMenu(app.activity);
        app.activity.onCreateOptionsMenu(menu);
        List<String> titles = new ArrayList<>();
        // Lists visible titles, including disabled ones, which action would refuse.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible())
                titles.add(String.valueOf(menu.getItem(i).getTitle()));
        return titles;
    }

    /** A JPEG of a landscape scene, as the sensor sees it. */
    static byte[] photo(int width, int height) {
        Bitmap scene = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid blue scene, compressed at JPEG quality 90.
        scene.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        scene.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    /** A preview frame (NV21) of the running camera, showing the barcode in its middle. */
    static byte[] barcodeFrame(String text, BarcodeFormat format) throws Exception {
        Camera.Size size = DeviceCamera.parameters().getPreviewSize();
        // NV21 is a full-size luma plane followed by interleaved chroma at a quarter size, 1.5
        // bytes per pixel: 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Luma 255 with neutral chroma 128 makes the whole frame white.
        Arrays.fill(frame, (byte) 255);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        // The code is drawn at most half the preview in each dimension and centred: a 320x240
        // matrix on 640x480 gives left 160 and top 120.
        BitMatrix code = new MultiFormatWriter().encode(text, format, size.width / 2, size.height / 2);
        int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++)
                if (code.get(x, y))
                    frame[(top + y) * size.width + left + x] = 0;
        return frame;
    }
}
