// Stand-in for the native library "ObvaviaMobileFramework": a device feature an app's script calls.
package nativecore;

import org.json.JSONObject;

/**
 * A device feature that a form's tap action calls by name, as the native library's scripts do: the
 * class nativecore.features.[name] with a no-argument constructor.
 */
public interface Feature {
    void run(JSONObject args, Form form) throws Exception;
}
