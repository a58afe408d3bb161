// Stand-in for the native library "ObvaviaMobileFramework": the status bar and busy indicator an app's script sets.
package nativecore.features;

import nativecore.Feature;
import nativecore.Form;
import nativecore.Java;

import org.json.JSONObject;

/**
 * Shows "text" on the status bar (or clears it when there is none) and, with "busy", a busy
 * indicator with that text for "millis" milliseconds ("style" 1 a bubble at the top, else a dark
 * screen).
 */
public class StatusBar implements Feature {
    private static final String SHARED_UI = "com.obvavia.longrange.SharedUI";

    @Override
    public void run(JSONObject args, Form form) {
        if (args.has("text"))
            Java.callStatic(SHARED_UI, "NI_setStatusBarText", args.optString("text"));
        else
            Java.callStatic(SHARED_UI, "NI_clearStatusBar");
        if (args.has("busy")) {
            Object busy = Java.callStatic(SHARED_UI, "NI_createBusyHandle", false, args.optInt("style", 1), args.optString("busy"));
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
                    () -> Java.callStatic(SHARED_UI, "NI_dismissBusyHandle", busy), args.optLong("millis", 1000));
        }
    }
}
