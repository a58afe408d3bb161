// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.NVApplicationAppObject.
package nativecore;

import com.obvavia.longrange.NVApplicationAppObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NVApplicationAppObject.class)
public class ShadowNVApplicationAppObject {
    private static Definition.Details details(long handle) {
        return Handles.get(handle, Definition.Details.class);
    }

    @Implementation
    protected static String getDeveloperID(long appSchema) {
        return details(appSchema).developerId;
    }

    @Implementation
    protected static String getDeveloperName(long appSchema) {
        return details(appSchema).developerName;
    }

    @Implementation
    protected static String getSchemaVersion(long appSchema) {
        return details(appSchema).schemaVersion;
    }

    @Implementation
    protected static boolean getShowPrivateMenu(long appSchema) {
        return details(appSchema).showPrivateMenu;
    }
}
