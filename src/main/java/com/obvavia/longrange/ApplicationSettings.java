package com.obvavia.longrange;

/**
 * Static access to application settings held in native code: almost every getter and setter
 * forwards straight to a matching private native method. Two values, the old-measurement-unit flag
 * and the dialog drop-down flag, are instead cached in static fields. Each is filled only when its
 * determine method runs, and its should method returns that cached value.
 */
public class ApplicationSettings
{
    /**
     * False until determineShouldUseOldMeasurementUnit runs, and not refreshed afterwards unless
     * that method is called again.
     */
    private static boolean mShouldUseOldMeasurementUnit;
    /**
     * Follows the same rule, filled by determineShouldUseDialogModeDropDown.
     */
    private static boolean mShouldUseDialogDropDown;

    /**
     * Server profiles are identified by a long ID, and the selection state is held in native code.
     */
    public static void selectServerProfile(long profileID)
    {
        _selectServerProfile(profileID);
    }

    public static boolean hasServerProfileSelection()
    {
        return _hasServerProfileSelection();
    }

    public static boolean isCurrentlySelectedServerProfile(long profileID)
    {
        return _isCurrentlySelectedServerProfile(profileID);
    }

    public static void clearCurrentServerProfileSelection()
    {
        _clearCurrentServerProfileSelection();
    }

    /**
     * Debug mode, the console and the four logging flags below are each exposed as a getter and a
     * setter that forward to their own native methods.
     */
    public static boolean isDebugMode()
    {
        return _isDebugMode();
    }

    public static void setDebugMode(boolean enabled)
    {
        _setDebugMode(enabled);
    }

    public static boolean isConsoleEnabled()
    {
        return _isConsoleEnabled();
    }

    public static void setConsoleEnabled(boolean enabled)
    {
        _setConsoleEnabled(enabled);
    }

    public static boolean isClientLoggingEnabled()
    {
        return _isClientLoggingEnabled();
    }

    public static void setClientLoggingEnabled(boolean enabled)
    {
        _setClientLoggingEnabled(enabled);
    }

    public static boolean isVerboseClientLoggingEnabled()
    {
        return _isVerboseClientLoggingEnabled();
    }

    public static void setVerboseClientLoggingEnabled(boolean enabled)
    {
        _setVerboseClientLoggingEnabled(enabled);
    }

    public static boolean isServerAppLoggingEnabled()
    {
        return _isServerAppLoggingEnabled();
    }

    public static void setServerAppLoggingEnabled(boolean enabled)
    {
        _setServerAppLoggingEnabled(enabled);
    }

    public static boolean isServerSystemLoggingEnabled()
    {
        return _isServerSystemLoggingEnabled();
    }

    public static void setServerSystemLoggingEnabled(boolean enabled)
    {
        _setServerSystemLoggingEnabled(enabled);
    }

    /**
     * The path is whatever the native side returns; nothing here checks that the file exists.
     */
    public static String getClientLogFilePath()
    {
        return _getClientLogFilePath();
    }

    /**
     * Reads only the cached field, so it makes no native call; call
     * determineShouldUseOldMeasurementUnit first.
     */
    public static boolean shouldUseOldMeasurementUnit()
    {
        return mShouldUseOldMeasurementUnit;
    }

    /**
     * Reads the cached field filled by determineShouldUseDialogModeDropDown, and gives false
     * before that runs.
     */
    public static boolean shouldUseDialogModeDropDown()
    {
        return mShouldUseDialogDropDown;
    }

    /**
     * Calls into native code each time and overwrites the cached value, so calling it again
     * refreshes the result.
     */
    public static void determineShouldUseOldMeasurementUnit()
    {
        mShouldUseOldMeasurementUnit = _determineShouldUseOldMeasurementUnit();
    }

    public static void determineShouldUseDialogModeDropDown()
    {
        mShouldUseDialogDropDown = _determineShouldUseDialogModeDropDown();
    }

    /**
     * Host and port for Visual OBVAVIA debugging are stored natively through the _setVLDebugging
     * methods.
     */
    public static void setVisualOBVAVIADebuggingHost(String host)
    {
        _setVLDebuggingHost(host);
    }

    public static String getVisualOBVAVIADebuggingHost()
    {
        return _getVLDebuggingHost();
    }

    /**
     * The port is passed on as a plain int, with no range check here.
     */
    public static void setVisualOBVAVIADebuggingPort(int port)
    {
        _setVLDebuggingPort(port);
    }

    public static int getVisualOBVAVIADebuggingPort()
    {
        return _getVLDebuggingPort();
    }

    /**
     * This flag and the show-profile-list flag below are native-backed booleans, each with its own
     * setter.
     */
    public static boolean shouldSuppressAutoFormLoadAfterExplicitClose()
    {
        return _shouldSuppressAutoFormLoadAfterExplicitClose();
    }

    public static void setSuppressAutoFormLoadAfterExplicitClose(boolean shouldSuppress)
    {
        _setSuppressAutoFormLoadAfterExplicitClose(shouldSuppress);
    }

    public static void setShowProfileList(boolean showProfileList)
    {
        _setShowProfileList(showProfileList);
    }

    public static boolean getShowProfileList()
    {
        return _getShowProfileList();
    }

    /**
     * Private native implementations behind the public wrappers; calling any wrapper before its
     * native code is linked throws UnsatisfiedLinkError.
     */
    private static native void _selectServerProfile(long profileId);

    private static native boolean _hasServerProfileSelection();

    private static native boolean _isCurrentlySelectedServerProfile(long profileId);

    private static native void _clearCurrentServerProfileSelection();

    private static native boolean _isDebugMode();

    private static native void _setDebugMode(boolean enabled);

    private static native boolean _isConsoleEnabled();

    private static native void _setConsoleEnabled(boolean enabled);

    private static native boolean _isClientLoggingEnabled();

    private static native void _setClientLoggingEnabled(boolean enabled);

    private static native boolean _isVerboseClientLoggingEnabled();

    private static native void _setVerboseClientLoggingEnabled(boolean enabled);

    private static native boolean _isServerAppLoggingEnabled();

    private static native void _setServerAppLoggingEnabled(boolean enabled);

    private static native boolean _isServerSystemLoggingEnabled();

    private static native void _setServerSystemLoggingEnabled(boolean enabled);

    private static native String _getClientLogFilePath();

    /**
     * The two determine natives are called only from the determine methods, which cache their
     * results.
     */
    private static native boolean _determineShouldUseDialogModeDropDown();

    private static native boolean _determineShouldUseOldMeasurementUnit();

    private static native void _setVLDebuggingHost(String host);

    private static native String _getVLDebuggingHost();

    private static native void _setVLDebuggingPort(int port);

    private static native int _getVLDebuggingPort();

    private static native boolean _shouldSuppressAutoFormLoadAfterExplicitClose();

    private static native void _setSuppressAutoFormLoadAfterExplicitClose(boolean shouldSuppress);

    private static native void _setShowProfileList(boolean showProfileList);

    private static native boolean _getShowProfileList();
}
