// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.NVRuntimeObjectManager.
package nativecore;

import com.obvavia.longrange.NVRuntimeObjectManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NVRuntimeObjectManager.class)
public class ShadowNVRuntimeObjectManager {
    @Implementation
    protected static long getMainMenu(long nativeInstance) {
        return App.definition != null ? App.definition.mainMenu.handle() : 0;
    }

    @Implementation
    protected static long getSchemaDetails(long nativeInstance) {
        return App.definition != null ? Handles.handleOf(App.definition.details) : 0;
    }
}
