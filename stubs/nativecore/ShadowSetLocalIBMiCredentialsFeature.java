// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.appfeatures.SetLocalIBMiCredentialsFeature.
package nativecore;

import com.obvavia.longrange.appfeatures.SetLocalIBMiCredentialsFeature;

import nativecore.features.LocalCredentials;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Hands the dialog's attempts and its end to the feature that opened it. */
@Implements(SetLocalIBMiCredentialsFeature.class)
public class ShadowSetLocalIBMiCredentialsFeature {
    @Implementation
    protected void _setLocalIBMiCredentials(long peer, String userProfile, String password) {
        Handles.get(peer, LocalCredentials.class).set(userProfile, password);
    }

    @Implementation
    protected void _onDismissed(long peer, boolean cancelled) {
        Handles.get(peer, LocalCredentials.class).dismissed(cancelled);
    }
}
