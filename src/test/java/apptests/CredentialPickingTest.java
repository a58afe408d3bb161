/*
 * Robolectric tests of the credential picker of the private menu editor, for a 5250 item and for a
 * document library item. Each test reaches the editor through PrivateMenuTest helpers, picks a
 * credential or makes one, then waits with afterTheHostCheck for the picker's delayed host check
 * before asserting. libraryWithMain starts the app with a store holding one credential, "Main",
 * bound to a host the test chooses. The two tests that use it differ only in whether that host
 * matches the item's URL. A credential picked for an item is still there after app.restart.
 */
package apptests;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obvavia.longrange.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A credential for a 5250 session or a document library, picked from the shared store or made there, host checked. */
@RunWith(RobolectricTestRunner.class)
public class CredentialPickingTest {
    static String text(AppDriver app, int id) {
        // Reads the text of the view with that id on the current screen; the cast fails if the
        // view is not a TextView.
        return ((TextView) app.screen().findViewById(id)).getText().toString();
    }

    /** Lets the picker's host check open what it opens, half a second later. */
    static void afterTheHostCheck() {
        // Advances the main looper by 500 ms, which is enough for the delayed check to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void picksACredentialMadeInThePicker() throws Exception {
        AppDriver app = AppDriver.startDemo();
        PrivateMenuTest.openEditor(app);
        app.tapAction(PrivateMenuTest.ADD_5250);
        View options = app.screen().findViewById(R.id.private_menu_edit_axes_tab1_options);
        View url = app.screen().findViewById(R.id.private_menu_edit_axes_tab2_url);
        // The options tab is shown and the URL pane hidden until the "URL" tab is tapped, which
        // swaps the two.
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE), Arrays.asList(options.getVisibility(), url.getVisibility()));
        app.tap("URL");
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE), Arrays.asList(options.getVisibility(), url.getVisibility()));
        app.type(R.id.private_menu_edit_axes_title, "Green screen");
        app.type(R.id.private_menu_edit_axes_url, "https://ibmi.example.com/ts/ts2/appmobile.html");
        app.screen().findViewById(R.id.private_menu_edit_axes_credential).performClick();
        AppDriver.idle();
        // The credential editor opened from the picker starts with the item's URL already in its
        // host list.
        app.tapIcon(R.drawable.add_20);
        assertTrue(text(app, R.id.credential_edit_ibmi_detail_host_list).contains("https://ibmi.example.com/ts/ts2/appmobile.html"));
        app.type(R.id.credential_edit_title, "Main");
        app.type(R.id.credential_edit_ibmi_detail_profile, "QUSER");
        app.type(R.id.credential_edit_ibmi_detail_password, "secret");
        app.tap("Done");
        app.tap("Main");
        // The credential was made for this URL, so the check opens no editor and the picker's
        // choice stands.
        afterTheHostCheck();
        assertFalse(app.texts().contains("Edit Credential"));
        assertEquals("Main", text(app, R.id.private_menu_edit_axes_credential));
        app.tap("Done");
        PrivateMenuTest.back(app);

        // After a restart the item is reopened and still names Main, so the choice was saved with
        // the item.
        app.restart();
        PrivateMenuTest.openEditor(app);
        PrivateMenuTest.row(app, "Green screen", 3);
        assertEquals("Main", text(app, R.id.private_menu_edit_axes_credential));
    }

    /** A new document library item at https://docs.example.com/lib, given the credential Main (of the host) in its picker. */
    private static AppDriver libraryWithMain(String host) throws Exception {
        // The store JSON sets current profile 1 and one credential, key k1, whose hosts list holds
        // only the given host.
        AppDriver app = AppDriver.startWith("{\"profiles\": {\"current\": 1}, \"credentials\": {\"list\": [{\"key\": \"k1\", "
                + "\"title\": \"Main\", \"profile\": \"QUSER\", \"password\": \"secret\", \"hosts\": [\"" + host + "\"]}]}}");
        PrivateMenuTest.openEditor(app);
        app.tapAction(PrivateMenuTest.ADD_DOCLIB);
        app.type(R.id.private_menu_edit_doclib_url, "https://docs.example.com/lib");
        app.screen().findViewById(R.id.private_menu_edit_doclib_credential).performClick();
        AppDriver.idle();
        app.tap("Main");
        afterTheHostCheck();
        return app;
    }

    @Test
    public void anItemsHostOutsideItsCredentialsHostsIsWarnedOf() throws Exception {
        AppDriver app = libraryWithMain("https://docs.example.com/lib");
        app.type(R.id.private_menu_edit_doclib_url, "https://other.example.com/lib");
        View url = app.screen().findViewById(R.id.private_menu_edit_doclib_url);
        // The host check runs when the URL field loses focus, so the focus change is fired by
        // hand.
        url.getOnFocusChangeListener().onFocusChange(url, false);
        AppDriver.idle();
        // The message lists the screen's texts, so a failure shows what was shown instead.
        assertTrue(app.texts().toString(), app.texts().contains("The host is not one of the hosts of the credential."));
    }

    @Test
    public void aHostTheCredentialDoesntNameAsksForItsPasswordAgain() throws Exception {
        // "other.example.com" is not the library's URL, so picking reopens the editor with the
        // password cleared and the URL added to the host list.
        AppDriver app = libraryWithMain("other.example.com");
        assertTrue(app.texts().contains("Edit Credential"));
        assertEquals("", text(app, R.id.credential_edit_ibmi_detail_password));
        assertTrue(text(app, R.id.credential_edit_ibmi_detail_host_list).contains("https://docs.example.com/lib"));
    }
}
