/*
 * Opens two form sessions in the demo and then uses the session organizer on them: it switches by
 * tapping a row, closes one row with its Close and Confirm buttons, and ends with Close all.
 * SHOW_MENU and SESSIONS are action numbers handed to AppDriver.tapAction.
 */
package apptests;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The session organizer: switch to, close and close all form sessions. */
@RunWith(RobolectricTestRunner.class)
public class SessionOrganizerTest {
    private static final int SHOW_MENU = 1;
    private static final int SESSIONS = 7;

    /** The demo with two form sessions, Orders and then Customer list (the active one). */
    private static AppDriver twoSessions() throws Exception {
        AppDriver app = AppDriver.startDemo();
        app.tap("Orders");
        app.tapAction(SHOW_MENU);
        app.tap("Customers");
        app.tap("Customer list");
        return app;
    }

    /** Taps the row's Close, then Confirm. */
    private static void close(AppDriver app, String session) {
        // A session row is the parent of its name's view. Child 2 is tapped as Close and then
        // child 3 as Confirm, so the order matters, and a change to the row's layout moves these
        // indexes.
        ViewGroup row = (ViewGroup) app.find(session).getParent();
        row.getChildAt(2).performClick();
        row.getChildAt(3).performClick();
        AppDriver.idle();
    }

    @Test
    public void switchesClosesAndClosesAll() throws Exception {
        AppDriver app = twoSessions();
        app.tapAction(SESSIONS);
        assertTrue(app.texts().containsAll(java.util.Arrays.asList("Sessions", "Orders", "Customer list")));
        app.tap("Orders");
        // "Orders matching: " with an empty query marks the Orders form being shown again.
        assertTrue(app.texts().contains("Orders matching: "));

        app.tapAction(SESSIONS);
        // After the switch, Orders is the active session, so closing Customer list leaves the
        // organizer open.
        close(app, "Customer list");
        assertTrue(app.texts().contains("Sessions"));
        assertFalse(app.texts().contains("Customer list"));

        app.tap("Close all");
        app.tap("Yes");
        assertFalse(app.texts().contains("Sessions"));
        assertFalse(app.texts().contains("Orders matching: "));
    }

    @Test
    public void closingTheActiveSessionClosesTheOrganizer() throws Exception {
        AppDriver app = twoSessions();
        app.tapAction(SESSIONS);
        // Here Customer list is still active, so closing it also closes the organizer and falls
        // back to Orders.
        close(app, "Customer list");
        assertFalse(app.texts().contains("Sessions"));
        assertTrue(app.texts().contains("Orders matching: "));
    }
}
