// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.ResourceManager.
package nativecore;

import com.obvavia.longrange.ResourceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ResourceManager.class)
public class ShadowResourceManager {
    @Implementation
    protected String _getResourceFolder() {
        return Definition.resourceFolder().getPath();
    }
}
