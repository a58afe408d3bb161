// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.NVOperationRuntime.
package nativecore;

import com.obvavia.longrange.NVOperationRuntime;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Operations run to their end before the call that starts them returns, so the runtime is idle between calls. */
@Implements(NVOperationRuntime.class)
public class ShadowNVOperationRuntime {
    @Implementation
    protected static boolean isIdle(long nativeInstance) {
        return true;
    }
}
