/*
 * Runs printing from the Printing form end to end under Robolectric's native graphics mode, so the
 * preview can be drawn into a real picture. The steps follow the app's order. First the preview
 * WebView's loaded HTML is checked, and its page-finished callback is fired by hand. Then OK
 * produces a PDF, served through the content provider to a viewer started via a chooser. PDFBox
 * opens that PDF to check the page size and the embedded picture. Returning the viewer's result
 * deletes the cached PDF, and Cancel ends on the printed parts count.
 */
package apptests;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;

import com.obvavia.ui.UIUtil;

import nativecore.Core;
import nativecore.Definition;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Printing, from the Device menu's Printing form. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintTest {
    @Test
    public void printingMakesAPdfOfThePreviewForAViewer() throws Exception {
        AppDriver app = AppDriver.startDemo();
        app.tap("Device");
        app.tap("Printing");
        app.tap("Print the order");

        // the preview's page holds the text, the HTML and the image
        WebView page = UIUtil.findFirstChildOfType(app.activity.getWindow().getDecorView(), WebView.class);
        // The logo is encoded with Android's DEFAULT Base64 flags, which add line breaks, so the
        // expected HTML uses the same encoder as the app.
        String logo = Base64.encodeToString(Files.readAllBytes(new File(Definition.resourceFolder(), "logo.png").toPath()), Base64.DEFAULT);
        assertEquals("<span>Order 1001</span><p><b>2 x Widget</b></p><div><img alt=\"\" src=\"data:image/*;base64," + logo + "\"/></div>",
                shadowOf(page).getLastLoadData().data);
        // the device's web view has loaded it: the print action shows
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        AppDriver.idle();
        // OK is the print action that shows once the page is reported as loaded.
        app.tap("OK");

        ShadowActivity.IntentForResult chooser = shadowOf(app.activity).getNextStartedActivityForResult();
        Intent viewer = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", viewer.getType());
        // The PDF is read through the app's provider by way of the activity's resolver, and both
        // the stream and the document close at the end of the try.
        try (InputStream served = app.activity.getContentResolver().openInputStream(viewer.getData());
             PDDocument pdf = Loader.loadPDF(served.readAllBytes())) {
            // one A4 page, in points, drawn from a picture of the preview
            assertEquals(1, pdf.getNumberOfPages());
            PDPage first = pdf.getPage(0);
            // A delta of 0 makes the size checks exact: 595 by 842 points, which is A4 at 72
            // points per inch.
            assertEquals(595, first.getMediaBox().getWidth(), 0);
            assertEquals(842, first.getMediaBox().getHeight(), 0);
            // The first XObject name on the page is taken as the picture of the preview.
            COSName picture = first.getResources().getXObjectNames().iterator().next();
            PDImageXObject image = (PDImageXObject) first.getResources().getXObject(picture);
            assertEquals("jpg", image.getSuffix());
            // The picture is 595 pixels wide, one pixel per point of page width.
            assertEquals(595, image.getWidth());
        }
        // the PDF goes when the viewer is done
        shadowOf(app.activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertFalse(new File(Core.cacheFolder(), viewer.getData().getLastPathSegment()).exists());
        app.tap("Cancel");
        // The count covers the text, the HTML and the image, which makes three parts.
        assertTrue(app.texts().toString(), app.texts().contains("Printing 3 parts"));
    }
}
