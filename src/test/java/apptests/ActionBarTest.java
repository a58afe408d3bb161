/*
 * Checks that a definition's toolbarForegroundColor reaches the action items. The test serves a
 * demo definition whose home form has a command with search and placement set, then starts the
 * demo profile. It reads the activity's mActions list by reflection and expects each icon's first
 * fully opaque pixel to be red. Native graphics mode gives the icons real pixels to read.
 */
package apptests;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.obvavia.ui.ActionItemList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/** The action bar follows the definition's toolbar colours. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionBarTest {
    @After
    public void serveStubs() {
        // Clears the server-folder property so later tests get the stub definitions again.
        AppDriver.serveStubs();
    }

    @Test
    public void foregroundColourTintsEveryActionIcon() throws Exception {
        // Color.RED is concatenated as its signed int, -65536, which the JSON reads as a number.
        AppDriver.serveDemo("{\"ui\": {\"toolbarForegroundColor\": " + Color.RED + "}, \"root\": \"home\", \"forms\": {"
                + "\"home\": {\"commands\": [{\"text\": \"Find\", \"placement\": 5, \"search\": {}, \"tap\": {\"open\": \"home\"}}]}}}");
        AppDriver app = AppDriver.startDemo();
        ActionItemList actions = (ActionItemList) nativecore.Java.field(app.activity, "mActions");
        for (int i = 0; i < actions.size(); i++)
            assertEquals("action " + actions.get(i).getID(), Color.RED, colourOf(actions.get(i).getIconDrawable()));
    }

    /** The colour of the icon's opaque pixels. */
    private static int colourOf(android.graphics.drawable.Drawable icon) {
        Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
        // Scans row by row and takes the first pixel with alpha 255, so partly transparent edge
        // pixels are skipped.
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (Color.alpha(bitmap.getPixel(x, y)) == 255)
                    return bitmap.getPixel(x, y);
        // With no opaque pixel this returns 0, which never equals red's -65536, so the assertion
        // fails.
        return 0;
    }
}
