/*
 * Covers two paths through the demo's Services form. One registers for push messages and then
 * receives one through a new intent. The other opens a Device services report that lists what
 * several device services answered. openServices walks the menu to the form, and both tests start
 * there.
 */
package apptests;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import nativecore.Core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** Push messages through the push service's stand-in, and the small services the core asks. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private static AppDriver openServices() throws Exception {
        AppDriver app = AppDriver.startDemo();
        app.tap("Web and services");
        app.tap("Services");
        return app;
    }

    @Test
    public void registeredDeviceGetsAMessage() throws Exception {
        AppDriver app = openServices();
        app.tap("Register for messages");
        assertTrue(app.texts().contains("Registered for messages at http://localhost/push"));
        // The message rides as an extra on an ACTION_MAIN intent. The pause and resume after it
        // put the activity through onResume before idling, and only then is the message expected
        // on screen.
        app.controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("message", "Stock is low"));
        app.controller.pause().resume();
        AppDriver.idle();
        // The shown texts are the failure message, so a missing line reports what was on screen
        // instead.
        assertTrue(app.texts().toString(), app.texts().contains("Stock is low"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void servicesAnswerTheCore() throws Exception {
        // NATIVE graphics mode gives Bitmap real pixel storage, which the photo and thumbnail
        // services need.
        AppDriver app = openServices();
        // The video is an empty file in the core's documents folder. ShadowMediaMetadataRetriever
        // answers by path, so width 64, height 48 and duration 1000 ms come from these
        // registrations, not from the file.
        String video = new File(Core.documentsFolder(), "clip.mp4").getPath();
        new File(video).createNewFile();
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // Frame times are in microseconds: 500000 is half a second, the middle of the 1000 ms
        // clip. The thumbnail reported is this 64x48 bitmap.
        ShadowMediaMetadataRetriever.addFrame(video, 500000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        app.tap("Device services");
        // The second shown text holds the whole report, one result per line. containsAll only
        // checks that each expected line is present, in any order, and lets other lines pass.
        List<String> shown = Arrays.asList(app.texts().get(1).split("\n"));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(
                "Text: Done",
                "Setting: 2024-05-17",
                "Network: 3",
                "Date: Friday 17 May 2024",
                "Link: example.com, https://example.com/c",
                "DES: 85E813540F0AB405",
                "Photo: 40x30, Orientation=6, ImageWidth=40, ImageLength=30, Make=Demo camera",
                "Video thumbnail: 64x48",
                // an asset of the app is read
                "Asset: " + new File("src/main/assets/webview/Bridge.js").length() + " bytes")));
    }
}
