// Stand-in for the native library "ObvaviaMobileFramework": a script's copy to the clipboard.
package nativecore.features;

import com.obvavia.nativepeers.Clipboard;

import nativecore.DevicePeer;
import nativecore.Feature;
import nativecore.Form;
import nativecore.Java;

import org.json.JSONArray;
import org.json.JSONObject;

/** Copies the args' "parts", each {"text": ...} or {"html": ...}, to the clipboard. */
public final class Copy implements Feature {
    @Override
    public void run(JSONObject args, Form form) {
        JSONArray parts = args.optJSONArray("parts");
        Object[] payload = new Object[parts != null ? parts.length() : 0];
        for (int i = 0; i < payload.length; i++) {
            JSONObject part = parts.optJSONObject(i);
            // tag, value and a third entry the Java side asks for but does not read
            payload[i] = part.has("html") ? new Object[] {Clipboard.HTML_TEXT, part.optString("html"), null}
                    : new Object[] {Clipboard.PLAIN_TEXT, part.optString("text"), null};
        }
        Java.callStatic(Clipboard.class, "NI_copy", (Object) payload);
        DevicePeer.show(form, "Copied " + payload.length + " parts");
    }
}
