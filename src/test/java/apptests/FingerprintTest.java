/*
 * Drives the demo's Sign-on form through fingerprint prompts and the saved-user picker under
 * Robolectric, checking the texts the screen shows after each step. Every test starts from
 * openSignOn. Tests that need a working sensor set up the shadow FingerprintManager through
 * enrolledSensor before tapping "Fingerprint", so the prompt sees that sensor state. After each
 * simulated sensor result, AppDriver.idle() lets any work posted from the callback run before the
 * texts are read.
 */
package apptests;

import android.hardware.fingerprint.FingerprintManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import static org.junit.Assert.assertTrue;

/** Fingerprint sign-on and the saved-user picker, from the demo's Sign-on form. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
    /**
     * Taps "Web and services" and then "Sign-on"; the order matters because the second label is
     * reached through the first.
     */
    private static AppDriver openSignOn() throws Exception {
        AppDriver app = AppDriver.startDemo();
        app.tap("Web and services");
        app.tap("Sign-on");
        return app;
    }

    /** The device's sensor, with one finger enrolled. */
    private static ShadowFingerprintManager enrolledSensor(AppDriver app) {
        // Shadow.extract returns the Robolectric shadow behind the activity's FingerprintManager,
        // so the hardware and enrolment settings made on it are what the app sees.
        ShadowFingerprintManager sensor = Shadow.extract(app.activity.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        return sensor;
    }

    @Test
    public void enrolledFingerSignsOn() throws Exception {
        AppDriver app = openSignOn();
        ShadowFingerprintManager sensor = enrolledSensor(app);
        app.tap("Fingerprint");
        assertTrue(app.texts().contains("Touch the fingerprint sensor."));
        // A failed touch must leave the prompt open with a retry hint, and the later success on
        // that same prompt must still reach the app.
        sensor.authenticationFails();
        AppDriver.idle();
        assertTrue(app.texts().contains("Not recognised. Try again."));
        sensor.authenticationSucceeds();
        AppDriver.idle();
        assertTrue(app.texts().toString(), app.texts().contains("Fingerprint accepted"));
    }

    @Test
    public void backPressOnTheSensorDialogCancels() throws Exception {
        AppDriver app = openSignOn();
        enrolledSensor(app);
        app.tap("Fingerprint");
        // Back is pressed on the most recently shown dialog, which is the sensor prompt opened by
        // the tap just before.
        ShadowDialog.getLatestDialog().onBackPressed();
        AppDriver.idle();
        assertTrue(app.texts().toString(), app.texts().contains("Fingerprint cancelled"));
    }

    @Test
    public void noEnrolledFingerFailsAtOnce() throws Exception {
        AppDriver app = openSignOn();
        // No enrolledSensor call here, so the shadow keeps its defaults, and the tap alone must
        // produce the failure text with its code.
        app.tap("Fingerprint");
        assertTrue(app.texts().toString(), app.texts().contains("Fingerprint failed (-1): Fingerprint authentication failed."));
    }

    @Test
    public void chosenUserReachesTheCore() throws Exception {
        AppDriver app = openSignOn();
        app.tap("Choose user");
        app.tap("bob");
        // The Java literal "\\" is one backslash, so the expected text is STOCK, a single
        // backslash, then bob.
        assertTrue(app.texts().toString(), app.texts().contains("Chosen: STOCK\\bob"));
        app.tap("Choose user");
        // Closing the picker without choosing clears the earlier choice instead of keeping "bob".
        app.tap("Close");
        assertTrue(app.texts().contains("No user chosen"));
    }
}
