/*
 * Drives the "Messages and files" form and checks the intents it starts. Mail and SMS arrive
 * wrapped in a chooser whose EXTRA_INTENT is inspected. Results are fed back with receiveResult,
 * and the form's status text must follow them. The other tests cover copying to the clipboard and
 * saving an image to shared Pictures with a media-scan broadcast. They also cover serving a
 * document through the app's content provider, deleting the cached copy afterwards, and refusing a
 * path that climbs out of the cache folder.
 */
package apptests;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import nativecore.Core;
import nativecore.Definition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Mail, SMS, the clipboard, the photo library and documents, from the Device menu's Messages and files form. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private static AppDriver open() throws Exception {
        AppDriver app = AppDriver.startDemo();
        app.tap("Device");
        app.tap("Messages and files");
        return app;
    }

    /**
     * Reads a content URI through the application's resolver, so the app's own provider answers
     * it, and decodes the bytes as UTF-8.
     */
    private static String read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void mailOpensTheComposerWithTheOrderAndItsAttachment() throws Exception {
        AppDriver app = open();
        app.tap("Mail the order");
        assertTrue(app.texts().toString(), app.texts().contains("Mail: composing"));
        // The app starts a chooser for a result, and the actual mail intent is carried as the
        // chooser's EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = shadowOf(app.activity).getNextStartedActivityForResult();
        Intent mail = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"orders@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Order 1001", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Two widgets, please.", mail.getStringExtra(Intent.EXTRA_TEXT));
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("order.dat", attachment.getLastPathSegment());
        // The attachment's path is read straight from disk to compare its bytes with the expected
        // order line.
        assertEquals("1001;Widget;2", new String(Files.readAllBytes(new File(attachment.getPath()).toPath()), StandardCharsets.UTF_8));

        // Returning RESULT_OK, whose value is -1, to the chooser's request makes the form show
        // "result -1".
        shadowOf(app.activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertTrue(app.texts().toString(), app.texts().contains("Mail: done (result -1)"));
    }

    @Test
    public void anSmsIsComposedForTheDriver() throws Exception {
        // Telephony is declared before the form opens, so the form offers SMS.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        AppDriver app = open();
        app.tap("Text the driver");
        ShadowActivity.IntentForResult chooser = shadowOf(app.activity).getNextStartedActivityForResult();
        Intent sms = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:+15550100"), sms.getData());
        // "sms_body" is the extra that messaging apps read as the message text.
        assertEquals("Order 1001 is ready", sms.getStringExtra("sms_body"));

        shadowOf(app.activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertTrue(app.texts().toString(), app.texts().contains("SMS sent: Order 1001 is ready"));
    }

    @Test
    public void withoutTelephonyThereIsNoSms() throws Exception {
        // With telephony declared absent, the form must report SMS as unavailable and start no
        // activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        AppDriver app = open();
        app.tap("Text the driver");
        assertTrue(app.texts().toString(), app.texts().contains("SMS: not available"));
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
    }

    @Test
    public void theOrderIsCopiedAsText() throws Exception {
        AppDriver app = open();
        app.tap("Copy the order");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text ends every line with "\n", the last one included.
        assertEquals("Order 1001\n2 x Widget\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theLogoIsSavedToThePhotoLibrary() throws Exception {
        AppDriver app = open();
        app.tap("Save the logo");
        // The logo is expected in the public Pictures directory under its resource file name.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "logo.png");
        assertArrayEquals(Files.readAllBytes(new File(Definition.resourceFolder(), "logo.png").toPath()), Files.readAllBytes(saved.toPath()));
        // The first broadcast the application sent must be the media scan for that saved file.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
    }

    @Test
    public void aDocumentIsServedToTheAppThatOpensIt() throws Exception {
        AppDriver app = open();
        app.tap("Open the notes");
        ShadowActivity.IntentForResult viewer = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, viewer.intent.getAction());
        assertEquals("text/plain", viewer.intent.getType());
        assertEquals("Deliver to the back door.", read(viewer.intent.getData()));
        // the copy served from the cache folder goes when the viewer is done
        shadowOf(app.activity).receiveResult(viewer.intent, Activity.RESULT_OK, null);
        // The served file's name is the URI's last segment, looked up in the core's cache folder.
        assertFalse(new File(Core.cacheFolder(), viewer.intent.getData().getLastPathSegment()).exists());
    }

    @Test
    public void onlyFilesInTheCacheFolderAreServed() throws Exception {
        AppDriver.startDemo();
        // The cache folder's parent lies outside the served area, so a file written there must not
        // be reachable.
        File outside = new File(Core.cacheFolder()).getParentFile();
        Files.write(new File(outside, "secret.txt").toPath(), "not for others".getBytes(StandardCharsets.UTF_8));
        // The ".." segment tries to climb out of the provider's root, and the resolver must return
        // null instead of a stream.
        assertNull(RuntimeEnvironment.getApplication().getContentResolver()
                .openInputStream(Uri.parse("content://com.obvavia.longrange/../secret.txt")));
    }
}
