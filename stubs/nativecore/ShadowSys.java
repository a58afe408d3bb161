// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.Sys.
package nativecore;

import com.obvavia.longrange.Sys;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(Sys.class)
public class ShadowSys {
    @Implementation
    protected static long getRuntimeObjectManager() {
        return Handles.handleOf(App.RUNTIME_OBJECT_MANAGER);
    }

    @Implementation
    protected static long getCacheManager() {
        return Handles.handleOf(App.CACHE_MANAGER);
    }

    @Implementation
    protected static long getOperationRuntime() {
        return Handles.handleOf(App.OPERATION_RUNTIME);
    }

    @Implementation
    protected static boolean _isCurrentSchemaInitialisationStatusCompleted() {
        return App.isLoaded();
    }

    @Implementation
    protected static String _getLocalSQLDatabaseFilePath() {
        Profiles.Profile profile = Profiles.get().current();
        return profile != null ? ShadowNVServerProfile.database(profile).getPath() : "";
    }

    @Implementation
    protected static int _getRuntimeLevel() {
        return 1;
    }

    /** The server's logging can be set while the client is connected to it. */
    @Implementation
    protected static boolean _clientCanControlServerLoggingSettings() {
        return App.isLoaded();
    }

    @Implementation
    protected static void _executeMenuItem(long menuItemID) {
        App.execute(Handles.get(menuItemID, MenuNode.class), null);
    }

    @Implementation
    protected static void _executeMenuItemWithStringParam(long menuItemID, String paramStr) {
        App.execute(Handles.get(menuItemID, MenuNode.class), paramStr);
    }

    @Implementation
    protected static void _executeOperationSpecifiedByUrl(String opUrl) {
        App.executeUrl(opUrl);
    }
}
