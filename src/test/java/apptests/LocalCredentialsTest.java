/*
 * Signs on to the host through the credentials dialog the core asks for, typing a password and
 * tapping Done. The tests check the greeting or error text and the password stored on the current
 * profile. They also check that cancelling after a wrong password is reported as a cancel rather
 * than as a failure.
 */
package apptests;

import android.widget.EditText;

import com.obvavia.longrange.R;

import nativecore.Profiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The local IBM i sign-on the core asks for, checked by the IBM i host's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocalCredentialsTest {
    private static AppDriver signOn(String password) throws Exception {
        AppDriver app = AppDriver.startDemo();
        app.tap("Web and services");
        app.tap("Sign-on");
        app.tap("IBM i sign-on");
        // The dialog must be showing before its password field is looked up.
        assertTrue(app.texts().contains("Sign on to the IBM i"));
        ((EditText) app.screen().findViewById(R.id.set_local_ibmi_crednetial_password)).setText(password);
        app.tap("Done");
        return app;
    }

    @Test
    public void rightPasswordSignsOn() throws Exception {
        AppDriver app = signOn("demo1234");
        assertTrue(app.texts().toString(), app.texts().contains("Signed on to the IBM i as DEMO"));
        // Profiles.get().current() is the profile in use, and the accepted password must be kept
        // on it.
        assertEquals("demo1234", Profiles.get().current().ibmiPassword);
    }

    @Test
    public void cancelAfterAWrongPasswordIsACancel() throws Exception {
        AppDriver app = signOn("wrong");
        assertTrue(app.texts().toString(), app.texts().contains("User profile DEMO or its password is not correct."));
        // OK dismisses the error while the sign-on dialog stays open, so Cancel can then be tapped
        // on it.
        app.tap("OK");
        app.tap("Cancel");
        assertTrue(app.texts().toString(), app.texts().contains("IBM i sign-on cancelled"));
    }
}
