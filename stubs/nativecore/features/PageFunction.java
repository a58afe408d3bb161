// Stand-in for the native library "ObvaviaMobileFramework": a function of a web page an app's script runs.
package nativecore.features;

import nativecore.Element;
import nativecore.Feature;
import nativecore.Form;
import nativecore.Handles;
import nativecore.Java;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the "function" of the page in the web view element "element" with the "args", through the
 * element's bridge, and shows what the page answers on the label "show".
 */
public final class PageFunction implements Feature {
    private Form form;
    private String show;
    private String function;
    private long handle;

    @Override
    public void run(JSONObject args, Form form) {
        this.form = form;
        show = args.optString("show");
        function = args.optString("function");
        Element page = form.element(args.optString("element"));
        JSONArray arguments = args.optJSONArray("args");
        handle = Handles.add(this);
        Java.call(page.peer, "NI_bridgeExecuteFunction", function, arguments != null ? arguments.toString() : "null", handle);
    }

    /** LRWebView._onBridgeExecuteFunctionFinished: the page's answer, {status, returnValue or message}. */
    public void finished(String result) {
        String text;
        try {
            JSONObject answer = new JSONObject(result);
            text = answer.optInt("status") == 1 ? function + " answered " + answer.opt("returnValue")
                    : function + " failed: " + answer.optString("message");
        } catch (JSONException e) {
            text = function + " answered no JSON: " + result;
        }
        Results.show(form, show, text);
        Handles.release(handle);
    }
}
