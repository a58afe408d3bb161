// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.NVSysCookieManager.
package nativecore;

import com.obvavia.longrange.NVSysCookieManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Back with nothing to go back to may leave the app, without asking. */
@Implements(NVSysCookieManager.class)
public class ShadowNVSysCookieManager {
    @Implementation
    protected static boolean allowNavigateAway() {
        return true;
    }

    @Implementation
    protected static boolean navigateAwayNoConfirmation() {
        return true;
    }
}
