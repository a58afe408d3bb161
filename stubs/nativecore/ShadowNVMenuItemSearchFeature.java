// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.forms.NVMenuItemSearchFeature.
package nativecore;

import com.obvavia.longrange.forms.NVMenuItemSearchFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NVMenuItemSearchFeature.class)
public class ShadowNVMenuItemSearchFeature {
    @Implementation
    protected static boolean hasFocus(long nativeInstance) {
        return Handles.get(nativeInstance, MenuNode.SearchFeature.class).focus;
    }

    @Implementation
    protected static String getValue(long nativeInstance) {
        return Handles.get(nativeInstance, MenuNode.SearchFeature.class).value;
    }
}
