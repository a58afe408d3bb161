/*
 * Checks what the app shows at start. With no stored profile it opens Settings, and the chosen
 * demo profile shows its main menu marked as a trial. A profile whose server can't be reached
 * leaves a message in the status bar. The last two tests start from stored JSON through startWith
 * and switch profiles in Settings, checking that the menu and the message follow the chosen
 * profile.
 */
package apptests;

import com.obvavia.longrange.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The start and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** A stored profile whose server can't be reached. */
    private static final String FAR = "{\"id\": 2, \"name\": \"Far\", \"server\": \"far.example.com\", \"schema\": \"demo\"}";

    @Test
    public void newInstallOpensTheSettings() throws Exception {
        AppDriver app = AppDriver.start(null, null);
        assertEquals("Settings", app.activity.getTitle().toString());
    }

    @Test
    public void chosenProfileShowsItsMainMenuAsATrial() throws Exception {
        AppDriver app = AppDriver.startDemo();
        assertTrue(app.texts().containsAll(java.util.Arrays.asList("Customers", "Orders", "Trial version")));
    }

    @Test
    public void aServerThatCantBeReachedIsToldInTheStatusBar() throws Exception {
        // Far is the only profile and it is current, so the start goes straight to a server that
        // can't be reached.
        AppDriver app = AppDriver.startWith("{\"profiles\": {\"current\": 2, \"list\": [" + FAR + "]}}");
        assertTrue(app.texts().toString(), app.texts().contains("The server cannot be reached."));
        // The settings icon leads, past the licence OK, to the profile list, where Far is listed.
        app.tapIcon(R.drawable.settings);
        app.tap("OK");
        assertTrue(app.texts().toString(), app.texts().contains("Far"));
    }

    @Test
    public void choosingAProfileWhoseServerCantBeReachedTakesTheOldMenuAway() throws Exception {
        AppDriver app = AppDriver.startWith("{\"profiles\": {\"current\": 1, \"list\": [{\"id\": 1, \"name\": \"Demo\", "
                + "\"server\": \"localhost\", \"schema\": \"demo\"}, " + FAR + "]}}");
        assertTrue(app.texts().contains("Customers"));
        app.tapIcon(R.drawable.settings);
        app.tap("OK");
        // Choosing Far and going back must drop Demo's menu rather than keep showing it.
        app.tap("Far");
        app.back();
        assertFalse(app.texts().toString(), app.texts().contains("Customers"));
        assertTrue(app.texts().toString(), app.texts().contains("The server cannot be reached."));
        app.tapIcon(R.drawable.settings);
        // No licence OK is needed the second time. Choosing Demo brings its menu back and clears
        // the message.
        app.tap("Demo");
        app.back();
        assertTrue(app.texts().contains("Customers"));
        assertFalse(app.texts().contains("The server cannot be reached."));
    }
}
