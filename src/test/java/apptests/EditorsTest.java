/*
 * Robolectric tests, with native graphics, that open forms through ElementsTest helpers and check
 * what the picture annotation editor and the document viewer hand back. annotate draws one stroke
 * from (10,10) to (80,50), whose midpoint is (45,30). That is where isMostly checks each saved
 * bitmap for the colour of the drawn stroke. The server folder property is cleared after each
 * test.
 */
package apptests;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obvavia.longrange.forms.ImageAnnotationEditor;
import com.obvavia.ui.UIUtil;

import nativecore.Core;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static apptests.ElementsTest.drag;
import static apptests.ElementsTest.element;
import static apptests.ElementsTest.open;
import static apptests.ElementsTest.pickFromGallery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editors the elements open, each handing its result back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorsTest {
    @After
    public void useTheServersStandIn() {
        // Removing the property after each test keeps a value set during one test from reaching
        // the next.
        System.clearProperty(Core.SERVER_FOLDER_PROPERTY);
    }

    /** Draws a stroke on the picture editor's drawing, between its Annotate and Finish. */
    private static void annotate(AppDriver app) {
        app.menu("Annotate");
        // Searched for on the screen, since the form beneath may hold a drawing view of its own.
        View board = shownDrawing(app.screen());
        // One pointer dragged from (10,10) to (80,50) in the board's coordinates.
        drag(board, new float[][] {{10, 10}}, new float[][] {{80, 50}});
        app.menu("Finish");
    }

    /** The drawing shown on the screen: the picture editor's, not the form's beneath it. */
    private static View shownDrawing(View view) {
        // A depth-first search that returns the first shown editor, or null if there is none.
        if (view instanceof ImageAnnotationEditor && view.isShown())
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shownDrawing(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** Whether the picture has a pixel of mostly the colour's channel (mask) at the point. */
    private static boolean isMostly(Bitmap picture, int x, int y, int channelShift) {
        int pixel = picture.getPixel(x, y);
        // The shift picks the channel: 16 for red, 8 for green, 0 for blue. The pixel passes if
        // that channel is above 180 and exceeds the sum of the other two. Pure blue, 0xFF0000FF
        // with shift 0, gives 255 > 0.
        int channel = (pixel >> channelShift) & 0xFF;
        return channel > 180 && channel > ((pixel >> 16) & 0xFF) + ((pixel >> 8) & 0xFF) + (pixel & 0xFF) - channel;
    }

    @Test
    public void newPictureOfTheLibraryIsPickedAnnotatedAndSaved() throws Exception {
        ElementsTest.serverCopy();
        AppDriver app = open("Documents");
        app.tap("New");
        app.tap("New picture");
        // The name goes into the dialog's first EditText.
        UIUtil.findFirstChildOfType(app.screen(), EditText.class).setText("photo");
        app.tap("OK");
        app.menu("Pick from gallery");
        pickFromGallery(app, "stubs/server/images/sample.png");
        annotate(app);
        app.menu("Save");
        app.menu("Done");

        // The library lists the new picture as "photo.jpg".
        assertNotEquals(null, app.seek("photo.jpg"));
        Bitmap picture = BitmapFactory.decodeFile(new File(Core.documentsFolder(), "library/photo.jpg").getPath());
        assertEquals(96, picture.getWidth());
        // Blue is found at (45,30), the stroke's midpoint.
        assertTrue(isMostly(picture, 45, 30, 0));
    }

    @Test
    public void drawingOnAPictureIsMergedIntoTheImagesMedia() throws Exception {
        AppDriver app = open("Pictures");
        AppDriver.touch(element("marked").peer.getInnerView());
        annotate(app);
        app.menu("Done");
        // "Keep drawings" merges the stroke into the element's media.
        app.tap("Keep drawings");

        String media = (String) element("marked").values.get("media");
        assertNotEquals(null, media);
        // Shift 16 checks for red at the stroke's midpoint.
        assertTrue(isMostly(BitmapFactory.decodeFile(media), 45, 30, 16));
    }

    @Test
    public void documentWithoutAnEditorOpensInTheSystemsViewer() throws Exception {
        ElementsTest.serverCopy();
        AppDriver app = open("Documents");
        app.tap("Reports");
        app.tap("figures.csv");
        // With no editor for the document, the app starts a view activity for a result, typed with
        // the file's MIME type.
        Intent viewer = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/csv", viewer.getType());
    }
}
