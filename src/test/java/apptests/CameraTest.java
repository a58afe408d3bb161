package apptests;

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

import java.io.File;

import static apptests.Devices.action;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J22: take a photo, record a video and play it back, from an image element of a form. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
    private AppDriver app;

    @Before
    public void openMediaForm() throws Exception {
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
        Devices.touch(element(image).peer.getInnerView());
        action(app, command);
        Devices.surfacesCreated(app);
    }

    @Test
    public void photoTakenReachesTheImageElementTurnedUpright() throws Exception {
        openCamera("photo", "Take new photo");
        DeviceCamera.picture(Devices.photo(64, 48));
        action(app, "Take picture");
        action(app, "OK");
        action(app, "Done");

        String media = (String) element("photo").values.get("media");
        Size size = BitmapUtil.getImageSize(media);
        assertEquals(48, size.getWidth());
        assertEquals(64, size.getHeight());
    }
}
