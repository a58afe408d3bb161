// Stand-in for the native library "ObvaviaMobileFramework": its start and the services every part uses.
package nativecore;

import android.content.Context;

import java.io.File;

/**
 * The native library's runtime as this stand-in keeps it: the folders the Java side gives it at
 * start, what it keeps, and the ways it talks back to the Java side.
 */
public final class Core {
    /** Where the server's stand-in reads what the server would send. */
    public static final String SERVER_FOLDER_PROPERTY = "obvavia.serverFolder";

    static String tempFolder;
    static String cacheFolder;
    static String documentsFolder;

    private Core() {
    }

    /** Application.initializeNative: a new process's start. */
    static void start(String temp, String cache, String documents) {
        tempFolder = temp;
        cacheFolder = cache;
        documentsFolder = documents;
        Handles.clear();
        Store.read();
        App.reset();
        IBMiHost.reset();
    }

    public static Context context() {
        return com.obvavia.Application.getAppContext();
    }

    public static String tempFolder() {
        return tempFolder;
    }

    public static String cacheFolder() {
        return cacheFolder;
    }

    public static String documentsFolder() {
        return documentsFolder;
    }

    public static File serverFolder() {
        return new File(System.getProperty(SERVER_FOLDER_PROPERTY, "stubs/server"));
    }

    /** A text of the app's resources by its id, through the Java side's TextResources. */
    public static String text(String id, String... args) {
        return (String) Java.callStatic("com.obvavia.nativepeers.TextResources", "NI_getString", id, args);
    }

    /** Posts a notification to the Java side; the argument handle's reference goes with it. */
    public static void post(String name, long argument) {
        Java.callStatic(com.obvavia.Notification.class, "NI_postNotification", name, argument);
    }

    /** Posts a notification with a new argument object, handed over with its one reference. */
    public static void post(String name, Object argument) {
        post(name, argument != null ? Handles.add(argument) : 0L);
    }

    public static void log(String text) {
        ConsoleLog.trace(text);
    }
}
