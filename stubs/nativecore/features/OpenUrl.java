// Stand-in for the native library "ObvaviaMobileFramework": an app's script opening a link.
package nativecore.features;

import nativecore.Feature;
import nativecore.Form;
import nativecore.Java;

import org.json.JSONObject;

/** Opens the "url" as the core does, through SharedUI. */
public final class OpenUrl implements Feature {
    @Override
    public void run(JSONObject args, Form form) {
        Java.callStatic("com.obvavia.longrange.SharedUI", "NI_openURL", args.optString("url"), 0);
    }
}
