/*
 * Robolectric tests of the Settings Credentials list. openCredentials reaches the list, row clicks
 * a button in a credential's row by its child index, and fill types every field of the credential
 * editor. Changes are checked after app.restart to show that they were stored.
 */
package apptests;

import android.view.ViewGroup;
import android.widget.TextView;

import com.obvavia.longrange.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Settings, Credentials: list, create, edit and delete IBM i credentials, kept. */
@RunWith(RobolectricTestRunner.class)
public class CredentialsTest {
    /** From the main screen: Settings (past the licence agreement the first time), Credentials. */
    static void openCredentials(AppDriver app) {
        app.tapIcon(R.drawable.settings);
        // The agreement shows only the first time Settings opens; otherwise find returns null and
        // the tap is skipped.
        if (app.find("License Agreement") != null)
            app.tap("OK");
        app.tap("Credentials");
    }

    /** Taps one of the buttons of a credential's row: 2 delete, 3 confirm, 5 edit. */
    static void row(AppDriver app, String credential, int button) {
        ((ViewGroup) app.find(credential).getParent()).getChildAt(button).performClick();
        AppDriver.idle();
    }

    static void fill(AppDriver app, String title, String identifier, String profile, String password, String hosts) {
        app.type(R.id.credential_edit_title, title);
        app.type(R.id.credential_edit_identifier, identifier);
        app.type(R.id.credential_edit_ibmi_detail_profile, profile);
        app.type(R.id.credential_edit_ibmi_detail_password, password);
        app.type(R.id.credential_edit_ibmi_detail_host_list, hosts);
    }

    @Test
    public void createsEditsAndDeletesCredentials() throws Exception {
        AppDriver app = AppDriver.startDemo();
        openCredentials(app);
        app.tapIcon(R.drawable.add_20);
        fill(app, "Main", "MAIN", "QUSER", "secret", "ibmi.example.com");
        app.tap("Done");
        app.tapIcon(R.drawable.add_20);
        // With an empty identifier the row shows the title alone, while "MAIN" made the first row
        // read "(MAIN) Main".
        fill(app, "Old", "", "OLDUSER", "old", "");
        app.tap("Done");
        assertTrue(app.texts().containsAll(java.util.Arrays.asList("(MAIN) Main", "Old")));

        row(app, "(MAIN) Main", 5);
        app.type(R.id.credential_edit_title, "Main system");
        app.tap("Done");
        // Delete, then confirm; Done then leaves the list.
        row(app, "Old", 2);
        row(app, "Old", 3);
        app.tap("Done");

        // The renamed credential is found and the deleted one is missing only after the restart,
        // so both changes were stored.
        app.restart();
        openCredentials(app);
        assertTrue(app.texts().contains("(MAIN) Main system"));
        assertFalse(app.texts().contains("Old"));
    }

    @Test
    public void onlyAChangedHostListAsksForThePasswordAgain() throws Exception {
        AppDriver app = AppDriver.startWith("{\"profiles\": {\"current\": 1}, \"credentials\": {\"list\": [{\"key\": \"k1\", "
                + "\"title\": \"Main\", \"profile\": \"QUSER\", \"password\": \"secret\", \"hosts\": [\"ibmi.example.com\"]}]}}");
        openCredentials(app);
        row(app, "Main", 5);
        TextView password = app.screen().findViewById(R.id.credential_edit_ibmi_detail_password);
        // The same host typed again keeps the password; a different host clears it and asks for it
        // again through the field's hint.
        app.type(R.id.credential_edit_ibmi_detail_host_list, "ibmi.example.com\n");
        assertEquals("secret", password.getText().toString());
        app.type(R.id.credential_edit_ibmi_detail_host_list, "other.example.com\n");
        assertEquals("", password.getText().toString());
        assertEquals("Re-enter the password", password.getHint().toString());
    }
}
