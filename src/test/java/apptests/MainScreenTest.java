/*
 * Covers the main menu's folders and commands, the back behaviour, the numbered action-bar actions
 * and reloading the served definition. closeSessionDisconnectAndReload replaces what the demo
 * serves through serveDemo. The @After method therefore restores the stubs after every test, so
 * later tests see the usual menu.
 */
package apptests;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The main menu, back and the main actions. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void folderOpensAndGoesBackAndACommandOpensItsForm() throws Exception {
        AppDriver app = AppDriver.startDemo();
        app.tap("Customers");
        assertTrue(app.texts().contains("New customer"));
        app.tap("Back");
        assertTrue(app.texts().contains("Orders"));
        app.tap("Customers");
        app.tap("Customer list");
        // Opening a command replaces the folder view, so the folder's "New customer" entry no
        // longer shows.
        assertTrue(app.texts().contains("Customers matching: "));
        assertFalse(app.texts().contains("New customer"));
    }

    @Test
    public void backClosesTheFormThenLeavesTheApp() throws Exception {
        AppDriver app = AppDriver.startDemo();
        app.tap("Orders");
        assertTrue(app.texts().contains("Orders matching: "));
        // The first back closes the Orders form and returns to the main menu.
        app.back();
        assertFalse(app.texts().contains("Orders matching: "));
        assertTrue(app.texts().contains("Customers"));
        // With no form left, the second back finishes the activity.
        app.back();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void closeSessionDisconnectAndReload() throws Exception {
        AppDriver app = AppDriver.startDemo();
        app.tap("Orders");
        app.tapAction(1);           // show the menu
        app.tap("Customers");
        app.tap("Customer list");
        app.tapAction(8);           // close this session: the one before shows
        assertTrue(app.texts().contains("Orders matching: "));
        app.tapAction(1);
        // Disconnect closes the open forms, so the Orders form's text is gone.
        app.tap("Disconnect");
        assertFalse(app.texts().contains("Orders matching: "));
        // serveDemo changes the definition the demo returns, so only a fresh fetch by Reload can
        // show "Fresh".
        AppDriver.serveDemo("{\"menu\": [{\"text\": \"Fresh\", \"tap\": {\"open\": \"x\"}}]}");
        app.tap("Reload");
        assertTrue(app.texts().contains("Fresh"));
    }

    @After
    public void serveStubs() {
        // Runs after every test in this class, so the definition swapped in by serveDemo doesn't
        // carry into the next test.
        AppDriver.serveStubs();
    }

    @Test
    public void reloadShowsThePublicMenuUnderItsTab() throws Exception {
        AppDriver app = AppDriver.startDemo();
        // Switching to Private first shows that Reload goes back to the public menu and selects
        // its tab.
        app.tap("Private");
        app.tap("Reload");
        assertTrue(app.texts().contains("Orders"));
        // Each tab's label sits in a parent view whose background colour marks the selected tab:
        // gray when selected, transparent otherwise.
        View publicTab = (View) app.find("Public").getParent();
        View privateTab = (View) app.find("Private").getParent();
        assertEquals(Color.GRAY, ((ColorDrawable) publicTab.getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) privateTab.getBackground()).getColor());
    }
}
