/*
 * Works the settings screens as a user would, through AppDriver's taps, typing, toggles and back
 * presses. What was kept is then checked by restarting and reading the stored JSON: profiles sit
 * under profiles.list, with profiles.current holding the chosen profile's id, and app-wide values
 * sit under settings. The helpers edit, demoSettings, storedProfile and storedSettings serve most
 * tests, and sharedIntent reads the next activity started from the application. Other tests cover
 * About, the once-only licence agreement, the client log, the developer console and exporting
 * profiles as URLs.
 */
package apptests;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.EditText;

import com.obvavia.longrange.ApplicationSettings;
import com.obvavia.longrange.R;
import com.obvavia.longrange.Sys;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screens, About and the developer console (a tall screen shows whole lists). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class SettingsTest {
    /** Edits a settings row's text as a user does: the row, its text dialog, OK. */
    private static void edit(AppDriver app, String row, String value) {
        // The last view showing the row's text is tapped; type is given the same text to reach the
        // dialog's field, and OK closes the dialog.
        app.tapLast(row);
        app.type(row, value);
        app.tap("OK");
    }

    /** The main screen's Settings, past the licence agreement shown the first time. */
    private static AppDriver demoSettings() throws Exception {
        AppDriver app = AppDriver.startDemo();
        app.tap("Settings");
        // This OK accepts the licence agreement. Later visits in the same install don't show it,
        // as licenceAgreementShowsTheFirstTimeOnly checks.
        app.tap("OK");
        return app;
    }

    private static JSONObject storedProfile(String name) throws Exception {
        // Walks profiles.list in order and returns the first entry with that name, or null when
        // none matches. getJSONObject throws if profiles or list is missing.
        JSONArray list = AppDriver.stored().getJSONObject("profiles").getJSONArray("list");
        for (int i = 0; i < list.length(); i++)
            if (list.getJSONObject(i).getString("name").equals(name))
                return list.getJSONObject(i);
        return null;
    }

    private static JSONObject storedSettings() throws Exception {
        return AppDriver.stored().getJSONObject("settings");
    }

    /** The text the last share (a chooser around ACTION_SEND) carries. */
    private static Intent sharedIntent() {
        // getNextStartedActivity takes the intent off the queue, so each call sees the next start.
        // The chooser's EXTRA_INTENT is the ACTION_SEND it wraps.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void newInstallMakesAndChoosesAProfile() throws Exception {
        // Starting with no stored data opens Settings first, and this OK dismisses the licence
        // agreement.
        AppDriver app = AppDriver.start(null, null);
        app.tap("OK");
        app.tap("Create new profile");
        edit(app, "Name", "Lab");
        edit(app, "Server", "localhost");
        edit(app, "Port", "8080");
        app.toggle("Use SSL");
        edit(app, "Schema", "demo");
        // Back leaves the editor and tapping Lab chooses it. The second back returns to the main
        // screen, whose Customers entry shows the new profile's menu was loaded.
        app.back();
        app.tap("Lab");
        app.back();
        assertTrue(app.texts().contains("Customers"));
        // After the restart the checks read the stored JSON, so values held only in memory would
        // fail them.
        app.restart();
        JSONObject lab = storedProfile("Lab");
        // The choice is kept as an id in profiles.current, and it must equal Lab's own id.
        assertEquals(lab.getInt("id"), AppDriver.stored().getJSONObject("profiles").getInt("current"));
        // The four values are joined into one string so that one assert reports all of them;
        // useSSL is true from the toggle.
        assertEquals("localhost 8080 true demo", lab.getString("server") + " " + lab.getInt("port") + " "
                + lab.getBoolean("useSSL") + " " + lab.getString("schema"));
        assertTrue(app.texts().contains("Customers"));
    }

    @Test
    public void profileDetailsAreKept() throws Exception {
        AppDriver app = demoSettings();
        app.tap("Create new profile");
        edit(app, "Name", "Lab");
        edit(app, "Server", "docs.example.com");
        // Each sub-screen is entered by its row and left with back before the next row is tapped.
        app.tap("IBM i");
        edit(app, "User profile", "QUSER");
        edit(app, "Password", "secret");
        app.back();
        app.tap("OBVAVIA");
        edit(app, "Partition", "EXA");
        edit(app, "Language", "ENG");
        app.back();
        app.tap("Advanced");
        app.toggle("Allow any SSL certificate");
        app.back();
        app.back();
        // A long press on a profile opens its own menu, which includes the document server screen.
        app.longPress("Lab");
        app.tap("Document server");
        assertEquals("Document Server", app.activity.getTitle().toString());
        assertTrue(app.texts().contains("http://docs.example.com:80/"));
        edit(app, "User profile", "DOCS");
        edit(app, "Password", "paper");
        app.back();
        app.back();
        app.back();
        app.restart();
        JSONObject lab = storedProfile("Lab");
        // allowAnySSLCert comes from the toggle under Advanced; the others come from the edits
        // above, each in its own field.
        assertEquals("QUSER secret EXA ENG DOCS paper true", lab.getString("ibmiUser") + " " + lab.getString("ibmiPassword")
                + " " + lab.getString("partition") + " " + lab.getString("language") + " " + lab.getString("docUser")
                + " " + lab.getString("docPassword") + " " + lab.getBoolean("allowAnySSLCert"));
    }

    @Test
    public void readOnlyProfileStaysLocked() throws Exception {
        AppDriver app = demoSettings();
        // Demo is read-only: the long press opens nothing, so the title is still Settings.
        app.longPress("Demo");
        assertEquals("Settings", app.activity.getTitle().toString());
    }

    @Test
    public void deletedProfileIsGoneAfterRestart() throws Exception {
        AppDriver app = demoSettings();
        app.tap("Create new profile");
        edit(app, "Name", "Old");
        app.back();
        app.longPress("Old");
        app.tap("Delete");
        // The confirmation fills the screen, so the shown texts are exactly the question and its
        // two buttons.
        assertEquals(Arrays.asList("Delete this server profile?", "No", "Yes"), app.texts());
        app.tap("Yes");
        assertFalse(app.texts().contains("Old"));
        app.back();
        app.restart();
        // The profile is gone from the stored list after the restart, so the lookup finds nothing.
        assertEquals(null, storedProfile("Old"));
    }

    @Test
    public void changedIbmiPasswordIsKept() throws Exception {
        AppDriver app = demoSettings();
        app.tap("Create new profile");
        edit(app, "Name", "Lab");
        app.tap("IBM i");
        edit(app, "User profile", "DEMO");
        edit(app, "Password", "demo1234");
        app.back();
        app.tap("IBM i");
        // The change dialog takes the current password, the new one and its confirmation. The host
        // accepts demo1234 for DEMO, as the next test also shows.
        app.tap("Change password");
        app.type("Current password", "demo1234");
        app.type("New password", "new");
        app.type("Confirm new password", "new");
        app.tap("Done");
        assertTrue(app.texts().contains("The IBM i password has been changed."));
        app.tap("OK");
        app.back();
        app.back();
        app.back();
        app.restart();
        // The new password replaces demo1234 in the stored profile.
        assertEquals("new", storedProfile("Lab").getString("ibmiPassword"));
    }

    @Test
    public void theIbmiHostTakesAPasswordChangeOnlyFromItsUserAndPassword() throws Exception {
        AppDriver app = demoSettings();
        app.tap("Create new profile");
        app.tap("IBM i");
        // The host checks the user and password before the new values. First QPGMR fails, then
        // DEMO with a wrong password, then a confirmation that differs. Only DEMO with demo1234
        // and two equal new values succeeds.
        edit(app, "User profile", "QPGMR");
        app.tap("Change password");
        app.type("Current password", "demo1234");
        app.type("New password", "new");
        app.type("Confirm new password", "new");
        app.tap("Done");
        // Each error is the first shown text. Its OK returns to the filled dialog, so only the
        // field being changed is typed again.
        assertTrue(app.texts().get(0).contains("QPGMR or its password is not correct"));
        app.tap("OK");
        app.type("User profile", "DEMO");
        app.type("Current password", "wrong");
        app.tap("Done");
        assertTrue(app.texts().get(0).contains("DEMO or its password is not correct"));
        app.tap("OK");
        // Only the current password and the confirmation are retyped; New password still holds
        // "new".
        app.type("Current password", "demo1234");
        app.type("Confirm new password", "neu");
        app.tap("Done");
        assertTrue(app.texts().get(0).contains("do not match"));
        app.tap("OK");
        app.type("Confirm new password", "new");
        app.tap("Done");
        assertTrue(app.texts().contains("The IBM i password has been changed."));
        app.tap("OK");
        app.back();
        app.back();
        app.back();
        app.tap("Web and services");
        app.tap("Sign-on");
        // On the sign-on screen, the password field is found by its resource id and set directly
        // to the new password. The user isn't typed, so DEMO in the result must come from the
        // profile.
        app.tap("IBM i sign-on");
        ((EditText) app.screen().findViewById(R.id.set_local_ibmi_crednetial_password)).setText("new");
        app.tap("Done");
        assertTrue(app.texts().toString(), app.texts().contains("Signed on to the IBM i as DEMO"));
    }

    @Test
    public void developmentSettingsAreKept() throws Exception {
        AppDriver app = demoSettings();
        // Three toggles turn their settings on; Visual debugging is a sub-screen holding the debug
        // host and port.
        app.tap("Development");
        app.toggle("Debug mode");
        app.toggle("Developer console");
        app.toggle("Suppress initial form load");
        app.tap("Visual debugging");
        edit(app, "Debug host", "devbox");
        edit(app, "Debug port", "51234");
        app.back();
        app.tap("Clear web cache");
        assertTrue(app.texts().contains("The web cache has been cleared."));
        app.tap("OK");
        app.back();
        app.back();
        // With the console enabled, the main screen offers a Developer console entry.
        assertTrue(app.texts().contains("Developer console"));
        app.restart();
        JSONObject settings = storedSettings();
        // Each boolean is true from one toggle, and the port is stored as an int, not text.
        assertEquals("true true true devbox 51234", settings.getBoolean("debugMode") + " " + settings.getBoolean("consoleEnabled")
                + " " + settings.getBoolean("suppressAutoFormLoad") + " " + settings.getString("vlDebugHost")
                + " " + settings.getInt("vlDebugPort"));
    }

    @Test
    public void localProfileOffersItsDatabaseAndTheProfileList() throws Exception {
        // The core's JSON file is written before start. It holds a builtin section with one local
        // profile, turns profile configuration off, and makes that profile current.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "obvavia-core.json").toPath(),
                ("{\"builtin\": {\"allowConfigureProfiles\": false, \"profiles\": [{\"id\": 1, \"name\": \"Local\","
                        + " \"isLocal\": true, \"server\": \"localhost\", \"schema\": \"demo\"}]},"
                        + " \"profiles\": {\"current\": 1}}").getBytes(StandardCharsets.UTF_8));
        AppDriver app = AppDriver.start(null, null);
        // An empty database file is made at the app's local path, so its deletion can be seen; its
        // folder may not exist yet.
        File database = new File(Sys.getLocalSQLDatabaseFilePath());
        database.getParentFile().mkdirs();
        database.createNewFile();
        app.tap("Settings");
        app.tap("OK");
        // With allowConfigureProfiles false, the Server profiles section stays hidden until Show
        // profile list is toggled on.
        assertFalse(app.texts().contains("Server profiles"));
        app.tap("Development");
        app.tap("Delete local database");
        // The file is already gone before the OK of the message is tapped.
        assertFalse(database.exists());
        app.tap("OK");
        app.toggle("Show profile list");
        app.back();
        app.back();
        // This time Settings opens without an OK, since the agreement was accepted above.
        app.tap("Settings");
        assertTrue(app.texts().containsAll(Arrays.asList("Server profiles", "Local")));
    }

    @Test
    public void clientLogIsWrittenShownSharedAndUploaded() throws Exception {
        AppDriver app = demoSettings();
        app.tap("Support");
        app.toggle("Enable client logging");
        app.back();
        app.back();
        // Reload loads the application again, which writes the load line into the log that was
        // just enabled.
        app.tap("Reload");
        app.tap("Settings");
        app.tap("Support");
        app.tap("View log file");
        // The load line is read from the second-last shown text, so this index depends on the log
        // view's layout.
        assertTrue(app.texts().get(app.texts().size() - 2).contains("application demo loaded from localhost"));
        app.back();
        app.tap("Share log file");
        // The share starts ACTION_SEND directly, not a chooser as the export does.
        assertEquals(Intent.ACTION_SEND, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // The upload needs external storage, so the shadow must report it mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.tap("Upload log file");
        // The upload ends up as ClientLog/client.log under the public Documents directory.
        File upload = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "ClientLog/client.log");
        assertTrue(new String(Files.readAllBytes(upload.toPath()), StandardCharsets.UTF_8).contains("application demo loaded"));
        app.restart();
        assertTrue(storedSettings().getBoolean("clientLogging"));
    }

    @Test
    public void clearingTheClientLogAsksFirst() throws Exception {
        AppDriver app = demoSettings();
        app.tap("Support");
        app.toggle("Enable client logging");
        app.back();
        app.back();
        app.tap("Reload");
        // The path of the log file the reload wrote to, checked to exist before Clear log file.
        File log = new File(ApplicationSettings.getClientLogFilePath());
        assertTrue(log.exists());
        app.tap("Settings");
        app.tap("Support");
        app.tap("Clear log file");
        assertEquals(Arrays.asList("Clear the client log?", "No", "Yes"), app.texts());
        app.tap("Yes");
        assertFalse(log.exists());
    }

    @Test
    public void serverLoggingNeedsAConnectedServer() throws Exception {
        AppDriver app = AppDriver.start(null, null);
        app.tap("OK");
        app.tap("Support");
        // Before any server has been reached, Support offers no Application server log row.
        assertFalse(app.texts().contains("Application server log"));
        app.back();
        app.back();
        app.tap("Settings");
        app.tap("Support");
        app.toggle("Application server log");
        app.back();
        app.back();
        // Turning server logging on is reported on the main screen.
        assertTrue(app.texts().contains("Server logging is on"));
    }

    @Test
    public void exportSharesTheChosenProfilesAsUrls() throws Exception {
        AppDriver app = demoSettings();
        app.tap("Create new profile");
        edit(app, "Name", "Lab");
        app.tap("IBM i");
        edit(app, "User profile", "QUSER");
        app.back();
        app.back();
        app.tap("Tools");
        assertEquals("Tools", app.activity.getTitle().toString());
        app.tap("Export server profiles");
        app.tap("Select all");
        app.tap("Export user name");
        app.tap("Export");
        // The shared text is one URL per line. Select all exported both Demo and Lab, so there are
        // two, and Lab is second.
        List<String> urls = Arrays.asList(sharedIntent().getStringExtra(Intent.EXTRA_TEXT).split("\n"));
        assertEquals(2, urls.size());
        Uri lab = Uri.parse(urls.get(1));
        // The user is there because Export user name was ticked. password is null since the URL
        // has no password parameter.
        assertEquals("obvavia serverprofiles Lab QUSER null", lab.getScheme() + " " + lab.getAuthority() + " "
                + lab.getQueryParameter("name") + " " + lab.getQueryParameter("user") + " " + lab.getQueryParameter("password"));
    }

    @Test
    public void aboutShowsTheAppAndItsDocuments() throws Exception {
        AppDriver app = AppDriver.startDemo();
        app.tap("About");
        assertTrue(app.texts().containsAll(Arrays.asList("1.0", "Demo Developer", "1")));
        for (String document : new String[] { "Acknowledgements", "Disclaimer", "License" }) {
            app.tap(document);
            // Each document loads into a WebView from the asset folder. Opening the same path
            // through AssetManager throws if the file isn't packaged.
            String url = shadowOf(app.find(WebView.class)).getLastLoadedUrl();
            app.activity.getAssets().open(url.replace("file:///android_asset/", "")).close();
            app.back();
        }
        app.back();
        // Backing out of About returns to the main menu.
        assertTrue(app.texts().contains("Customers"));
    }

    @Test
    public void licenceAgreementShowsTheFirstTimeOnly() throws Exception {
        AppDriver app = AppDriver.startDemo();
        app.tap("Settings");
        // The first visit to Settings shows the agreement; after its OK, later visits skip it.
        assertTrue(app.texts().contains("License Agreement"));
        app.tap("OK");
        app.back();
        app.tap("Settings");
        assertFalse(app.texts().contains("License Agreement"));
    }

    @Test
    public void consoleShowsAndClearsTheCoresEntries() throws Exception {
        AppDriver app = demoSettings();
        app.tap("Development");
        app.toggle("Developer console");
        app.back();
        app.back();
        app.tap("Reload");
        app.tap("Developer console");
        // The console lists the core's entries, and Clear empties the list on screen.
        assertTrue(app.texts().contains("application demo loaded from localhost"));
        app.tap("Clear");
        assertFalse(app.texts().contains("application demo loaded from localhost"));
        app.restart();
        app.tap("Developer console");
        // The restart loads the application again, so the console holds exactly that one new
        // entry, followed by its title and menu texts.
        assertEquals(Arrays.asList("application demo loaded from localhost", "Console", "Clear", "Close menu"), app.texts());
    }
}
