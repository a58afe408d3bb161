/*
 * Checks the demo's Status form: a status text and a busy indicator appear while work runs, and
 * the busy indicator goes away when it ends. Turning on the console and client logging adds
 * indicators to the shown texts.
 */
package apptests;

import android.os.Looper;

import com.obvavia.longrange.ApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The status bar, the busy indicator and the warning indicators. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {
    @Test
    public void statusTextAndBusyIndicatorComeAndGo() throws Exception {
        AppDriver app = AppDriver.startDemo();
        app.tap("Status");
        app.tap("Work for two seconds");
        assertTrue(app.texts().containsAll(java.util.Arrays.asList("Working", "Please wait")));
        // The work runs on the main looper's clock. Idling two seconds lets it finish, which
        // removes Please wait, but Working stays until Clear status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(app.texts().contains("Please wait"));
        app.tap("Clear status");
        assertFalse(app.texts().contains("Working"));
    }

    @Test
    public void indicatorsFollowTheSettings() throws Exception {
        AppDriver app = AppDriver.startDemo();
        int before = app.texts().size();
        ApplicationSettings.setConsoleEnabled(true);
        ApplicationSettings.setClientLoggingEnabled(true);
        AppDriver.idle();
        // Two settings turned on should add two or more shown texts; >= allows an indicator that
        // adds more than one.
        assertTrue(app.texts().size() >= before + 2);
    }
}
