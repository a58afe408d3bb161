// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.Application.
package nativecore;

import com.obvavia.Application;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Application.class)
/** The app class is an android.app.Application, so its shadow stays Robolectric's ShadowApplication. */
public class ShadowObvaviaApplication extends org.robolectric.shadows.ShadowApplication {
    @Implementation
    protected static void initializeNative(String tempFolder, String cacheFolder, String documentsFolder) {
        Core.start(tempFolder, cacheFolder, documentsFolder);
    }

    @Implementation
    protected static void trace(String txt) {
        ConsoleLog.trace(txt);
    }
}
