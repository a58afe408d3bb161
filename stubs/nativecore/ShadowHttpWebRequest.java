// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.nativepeers.HttpWebRequest.
package nativecore;

import nativecore.features.WebRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Hands a request's headers, data and end to the feature that sent it. */
@Implements(className = "com.obvavia.nativepeers.HttpWebRequest")
public class ShadowHttpWebRequest {
    private static WebRequest request(long peer) {
        return Handles.get(peer, WebRequest.class);
    }

    @Implementation
    protected void onResponseHeadersReceived(long peer) {
        request(peer).headersReceived();
    }

    @Implementation
    protected void onDataFragmentReceived(long peer, byte[] buffer, long byteReceived) {
        request(peer).dataReceived(buffer, byteReceived);
    }

    @Implementation
    protected void onCompleted(long peer, int httpStatusCode, boolean isCompleted, boolean isTimeout, boolean isSSLError,
            String statusDescription) {
        request(peer).completed(httpStatusCode, isCompleted, isTimeout, isSSLError, statusDescription);
    }
}
