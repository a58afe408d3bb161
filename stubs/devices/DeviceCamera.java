// Stand-in for the device's camera hardware: Robolectric's camera, with the preview frames and pictures a test or try hands in.
package devices;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * A camera whose sensor sees what is handed in: each preview frame goes to the preview callback of
 * the camera whose preview runs, and the next picture taken is the JPEG handed in before.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    private static DeviceCamera previewing;
    private static byte[] nextPicture;

    @RealObject
    private Camera camera;

    /** Hands a preview frame (NV21, of the preview size) in; false when no preview runs. */
    public static boolean frame(byte[] nv21) {
        if (previewing == null)
            return false;
        previewing.invokePreviewCallback(nv21);
        return true;
    }

    /** The settings of the camera whose preview runs, null when none runs. */
    public static Camera.Parameters parameters() {
        return previewing != null ? previewing.camera.getParameters() : null;
    }

    /** The JPEG the next picture taken gives. */
    public static void picture(byte[] jpeg) {
        nextPicture = jpeg;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        previewing = this;
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        if (previewing == this)
            previewing = null;
    }

    @Implementation
    @Override
    protected void release() {
        stopPreview();
        super.release();
    }

    /**
     * As a device's camera, it calls back later, on the main looper. Without a picture handed in,
     * it gives Robolectric's camera's empty one.
     */
    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        byte[] picture = nextPicture;
        nextPicture = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (picture == null || jpeg == null) {
                super.takePicture(shutter, raw, jpeg);
                return;
            }
            if (shutter != null)
                shutter.onShutter();
            jpeg.onPictureTaken(picture, camera);
        });
    }
}
