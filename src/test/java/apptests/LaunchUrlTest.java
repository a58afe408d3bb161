/*
 * Starts the app from a launch link whose command parameter is a URL-encoded menu path. A path
 * that names a command opens that command's form, and a path that names nothing leaves the main
 * menu showing.
 */
package apptests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** A link the app is started from runs the main menu command it names. */
@RunWith(RobolectricTestRunner.class)
public class LaunchUrlTest {
    @Test
    public void linkRunsTheCommandItNames() throws Exception {
        // %20 decodes to a space, so the path is the Customers folder, then "Customer list".
        AppDriver app = AppDriver.start(1, "obvavia://run?command=Customers/Customer%20list");
        assertTrue(app.texts().contains("Customers matching: "));
    }

    @Test
    public void linkNamingNoCommandLeavesTheMainMenu() throws Exception {
        AppDriver app = AppDriver.start(1, "obvavia://run?command=Customers/Nothing");
        assertTrue(app.texts().contains("Orders"));
    }
}
