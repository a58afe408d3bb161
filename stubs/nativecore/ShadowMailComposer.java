// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.nativepeers.MailComposer.
package nativecore;

import com.obvavia.nativepeers.MailComposer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The composer's end reaches the script that opened it, which lets the composer go. */
@Implements(MailComposer.class)
public class ShadowMailComposer {
    @Implementation
    protected void _onCompleted(long peer, int requestCode, int resultCode) {
        DevicePeer composer = DevicePeer.of(peer);
        composer.show("Mail: done (result " + resultCode + ")");
        composer.release();
    }
}
