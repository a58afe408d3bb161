// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.NVCacheManager.
package nativecore;

import com.obvavia.longrange.NVCacheManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NVCacheManager.class)
public class ShadowNVCacheManager {
    @Implementation
    protected static String getCacheRootFolder(long user) {
        return Core.cacheFolder();
    }
}
