// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.webview.JSInterfaceHandlerCommonScripting.
package nativecore;

import com.obvavia.longrange.webview.JSInterfaceHandlerCommonScripting;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * A web page runs a function of the app's scripts: the form's "functions" name a tap action for
 * each. The page gets {"function", "form"} (the form on top afterwards), or the error.
 */
@Implements(JSInterfaceHandlerCommonScripting.class)
public class ShadowJSInterfaceHandlerCommonScripting {
    /** What a function's run gives back (NVScriptingFunctionExecuteForWebViewOnCompletedArgs). */
    static final class Outcome {
        final boolean ok;
        final String result;
        final String messages;

        Outcome(boolean ok, String result, String messages) {
            this.ok = ok;
            this.result = result;
            this.messages = messages;
        }
    }

    @RealObject
    private JSInterfaceHandlerCommonScripting handler;

    @Implementation
    protected void _execFunction(long owner, String options) throws JSONException {
        Form form = Handles.get(owner, Element.class).form;
        String name = new JSONObject(options).optString("name");
        JSONObject functions = form.def.optJSONObject("functions");
        JSONObject action = functions != null ? functions.optJSONObject(name) : null;
        Outcome outcome;
        if (action == null)
            outcome = new Outcome(false, null, "There is no function " + name + ".");
        else {
            App.runAction(action, form, null, null);
            outcome = new Outcome(true, new JSONObject().put("function", name).put("form", App.activeForm().name).toString(), "");
        }
        long handle = Handles.add(outcome);
        Java.call(handler, "NI_execFunction_OnCompleted", handle);
        Handles.release(handle);
    }
}
