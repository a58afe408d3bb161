// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.forms.NVSearchFeature.
package nativecore;

import com.obvavia.longrange.forms.NVSearchFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NVSearchFeature.class)
public class ShadowNVSearchFeature {
    @Implementation
    protected static boolean isInstance(long nativeInstance) {
        return Handles.get(nativeInstance, MenuNode.SearchFeature.class) != null;
    }
}
