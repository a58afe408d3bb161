/*
 * Static gateway to the native runtime: most methods just forward to native functions of the same
 * meaning. It also holds a ResourceManager that init creates and getResourceManager returns, which
 * is null until init has run. getBuildVersion reads the app's versionName through the Android
 * PackageManager, and checkIfNewerSchemaOnServerExists passes the native answer back through a
 * PassByRef holder.
 */
package com.obvavia.longrange;

import com.obvavia.Application;
import com.obvavia.PassByRef;

public class Sys {

    /**
     * Replaced by a fresh instance on each init call.
     */
    private static ResourceManager mResourceManager;

    public static void init() {
        mResourceManager = new ResourceManager();
    }

    public static ResourceManager getResourceManager() {
        return mResourceManager;
    }

    public static void executeMenuItem(long menuItemID) {
        _executeMenuItem(menuItemID);
    }

    public static void executeMenuItemWithParam(long menuItemID, @SuppressWarnings("SameParameterValue") String paramStr) {
        _executeMenuItemWithStringParam(menuItemID, paramStr);
    }

    public static void executeOperationSpecifiedByUrl(String url) {
        _executeOperationSpecifiedByUrl(url);
    }


    public static native long getRuntimeObjectManager();

    public static native long getCacheManager();

    public static native void _onAppSuspend();

    public static native void _onAppResume();

    public static native boolean _isCurrentSchemaInitialisationStatusCompleted();

    public static native String _getLocalSQLDatabaseFilePath();

    public static native long getOperationRuntime();

    public static native int _getRuntimeLevel();

    public static native void _executeMenuItem(long menuItemID);

    public static native void _executeMenuItemWithStringParam(long menuItemID, String paramStr);

    public static native void _executeOperationSpecifiedByUrl(String opUrl);

    public static native boolean _checkIfNewerVersionOnServerExists(boolean includeOlder, boolean allowUserInteraction);

    public static native boolean _clientCanControlServerLoggingSettings();


    public static int getRuntimeLevel() {
        return _getRuntimeLevel();
    }


    public static String getBuildVersion() {

        // Returned unchanged when the package lookup throws, so callers get an empty string
        // instead of an exception.
        String versionName = "";

        try {
            versionName = Application.getAppContext().getPackageManager()
                    .getPackageInfo(Application.getAppContext().getPackageName(), 0).versionName;
        } catch(Exception ex) {
            //swallow
        }

        return versionName;
    }

    public static boolean clientCanControlServerLoggingSettings() {
        return _clientCanControlServerLoggingSettings();
    }

    public static boolean isCurrentSchemaInitialisationStatusCompleted() {
        return _isCurrentSchemaInitialisationStatusCompleted();
    }

    public static String getLocalSQLDatabaseFilePath() {
        return _getLocalSQLDatabaseFilePath();
    }

    /**
     * The native check runs even with a null holder; only its result is then discarded. The
     * holder's value is set to whatever the native check returns.
     */
    public static void checkIfNewerSchemaOnServerExists(boolean includeOlder, boolean allowUserInteraction, PassByRef<Boolean> serverLibraryIsNewer) {
        boolean newLibraryExists = _checkIfNewerVersionOnServerExists(
                includeOlder,
                allowUserInteraction);

        if(serverLibraryIsNewer != null) {
            serverLibraryIsNewer.value = newLibraryExists;
        }
    }
}
