// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.nativepeers.SmsComposer.
package nativecore;

import com.obvavia.nativepeers.SmsComposer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The composer's end (0 sent, 1 cancelled, 2 error) reaches the script, which lets it go. */
@Implements(SmsComposer.class)
public class ShadowSmsComposer {
    private static final String[] STATUSES = {"sent", "cancelled", "failed"};

    @Implementation
    protected void _onCompleted(long peer, int status, String message) {
        DevicePeer composer = DevicePeer.of(peer);
        composer.show("SMS " + STATUSES[status] + ": " + message);
        composer.release();
    }
}
