// Stand-in for the native library "ObvaviaMobileFramework": scripts it runs in a JavaScript engine.
package nativecore.features;

import com.obvavia.nativepeers.JSEnginePeer;

import nativecore.Feature;
import nativecore.Form;
import nativecore.Handles;
import nativecore.Java;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the "scripts" one after another in a JSEnginePeer and shows what they return, or their
 * errors, on the label "show". A JSON object a script of this run (its context, the form's name)
 * sends is shown there too, and answered with {"received": object} while the run goes on.
 */
public final class Script implements Feature {
    private Form form;
    private String show;
    private long handle;
    private JSEnginePeer peer;

    @Override
    public void run(JSONObject args, Form form) {
        this.form = form;
        show = args.optString("show");
        JSONArray list = args.optJSONArray("scripts");
        String[] scripts = new String[list != null ? list.length() : 0];
        for (int i = 0; i < scripts.length; i++)
            scripts[i] = list.optString(i);
        handle = Handles.add(this);
        peer = Java.newPeer(JSEnginePeer.class, handle);
        // the callbacks are the core's: here this feature, by its handle
        Java.call(peer, "NI_setOnExecuteScriptCompleted", handle);
        Java.call(peer, "NI_setOnJSONObjectReceived", handle);
        Java.call(peer, "NI_executeScripts", scripts, form.name);
    }

    /** JSEnginePeer._raiseOnScriptExecutionCompleted. */
    public void completed(boolean ok, String[] messages, String returnValue) {
        Results.show(form, show, ok ? "Script returned " + returnValue : "Script failed: " + String.join("; ", messages));
        Handles.release(handle);
    }

    /** JSEnginePeer._raiseOnJSONReceived. */
    public void received(String contextID, String json) {
        if (!form.name.equals(contextID))
            return;
        Results.show(form, show, "Script sent " + json);
        if (peer.isExecuting())
            Java.call(peer, "NI_sendJSONObjectAcross", "{\"received\": " + json + "}", null);
    }
}
