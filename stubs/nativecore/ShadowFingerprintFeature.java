// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.appfeatures.FingerprintFeature.
package nativecore;

import com.obvavia.longrange.appfeatures.FingerprintFeature;

import nativecore.features.Fingerprint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Hands the fingerprint dialogs' results to the feature that started them. */
@Implements(FingerprintFeature.class)
public class ShadowFingerprintFeature {
    @Implementation
    protected void _onTouchIDCompleted(long peer, boolean isOK, boolean isCancelled, int errorCode, String errorMessage) {
        Handles.get(peer, Fingerprint.class).completed(isOK, isCancelled, errorCode, errorMessage);
    }

    @Implementation
    protected void _onUserSelected(long peer, boolean isCancelled, String user, String password, String domain) {
        Handles.get(peer, Fingerprint.class).userSelected(isCancelled, user, password, domain);
    }
}
