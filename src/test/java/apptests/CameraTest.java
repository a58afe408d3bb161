/*
 * Robolectric tests, with native graphics so that JPEGs encode and decode with real sizes, that
 * open the Photo and video form and drive its camera screen. They choose action-bar titles through
 * Devices.action. Each capture starts with openCamera: a touch on the image element opens its
 * editor, a command opens the camera, and created surfaces start the preview. DeviceCamera.picture
 * stages the bytes that the next picture returns. Each result is read from the element's "media"
 * value.
 */
package apptests;

import android.os.Looper;
import android.widget.VideoView;

import com.obvavia.drawing.BitmapUtil;
import com.obvavia.drawing.Size;

import devices.DeviceCamera;
import nativecore.App;
import nativecore.Element;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;

import static apptests.Devices.action;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Take a photo, record a video and play it back, from an image element of a form. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
    private AppDriver app;

    @Before
    public void openMediaForm() throws Exception {
        // Cameras are registered before the app starts, as in the barcode tests.
        Devices.cameras();
        app = AppDriver.startDemo();
        app.tap("Camera and barcodes");
        app.tap("Photo and video");
    }

    private static Element element(String id) {
        return App.activeForm().element(id);
    }

    /** Opens the camera from the image element's editor, and lets its preview start. */
    private void openCamera(String image, String command) {
        // Touching the image's inner view opens its editor, and the camera commands are actions of
        // that editor.
        AppDriver.touch(element(image).peer.getInnerView());
        action(app, command);
        Devices.surfacesCreated(app);
    }

    @Test
    public void photoTakenReachesTheImageElementTurnedUpright() throws Exception {
        openCamera("photo", "Take new photo");
        // Staged before "Take picture": a landscape JPEG 64 wide by 48 high.
        DeviceCamera.picture(Devices.photo(64, 48));
        action(app, "Take picture");
        action(app, "OK");
        action(app, "Done");

        String media = (String) element("photo").values.get("media");
        Size size = BitmapUtil.getImageSize(media);
        // The back camera is registered at 90 degrees, so the 64x48 capture is saved as 48 wide by
        // 64 high.
        assertEquals(48, size.getWidth());
        assertEquals(64, size.getHeight());
    }

    @Test
    public void videoRecordedAndPlayedBackReachesTheImageElement() throws Exception {
        openCamera("video", "Record video");
        action(app, "Record");
        settle();
        action(app, "Stop");
        settle();
        action(app, "Play video");
        // The first shown VideoView in the window is the player.
        VideoView player = Devices.views(app.activity.getWindow().getDecorView(), VideoView.class).get(0);
        ShadowVideoView playing = shadowOf(player);
        assertEquals(ShadowVideoView.START, playing.getCurrentVideoState());
        // Calling the completion listener ends the playback, and idle lets the app react to it.
        playing.getOnCompletionListener().onCompletion(null);
        AppDriver.idle();
        action(app, "OK");
        action(app, "Done");

        String media = (String) element("video").values.get("media");
        assertTrue(new File(media).exists());
    }

    @Test
    public void pausingDuringACaptureClosesTheCamera() throws Exception {
        openCamera("photo", "Take new photo");
        app.controller.pause();
        AppDriver.idle();

        // "Take new photo" is offered again, so the screen went back to the editor.
        assertTrue(Devices.actions(app).contains("Take new photo"));
        assertNull(DeviceCamera.parameters());
    }

    @Test
    public void flashGoesAutoOnOffInPictureMode() throws Exception {
        openCamera("photo", "Take new photo");
        // Each title names the current mode, and choosing it moves to the next mode: auto to on,
        // on to off, off to auto.
        action(app, "Flash auto");
        assertEquals("on", DeviceCamera.parameters().getFlashMode());
        action(app, "Flash on");
        assertEquals("off", DeviceCamera.parameters().getFlashMode());
        action(app, "Flash off");
        assertEquals("auto", DeviceCamera.parameters().getFlashMode());
    }

    @Test
    public void aFailedPictureCanBeTakenAgainOrCancelled() throws Exception {
        openCamera("photo", "Take new photo");
        // No picture was staged, so the capture fails and no "OK" is offered.
        action(app, "Take picture");
        assertFalse(Devices.actions(app).contains("OK"));
        action(app, "Cancel");
        action(app, "Done");

        // Cancelling leaves the element with no media.
        assertNull(element("photo").values.get("media"));
    }

    /** The camera screen's actions come back a moment after recording starts or stops. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
