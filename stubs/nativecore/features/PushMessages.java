// Stand-in for the native library "ObvaviaMobileFramework": an app's script registering for push messages.
package nativecore.features;

import com.obvavia.cloudmessagingservices.CloudMessagingServices;

import nativecore.Feature;
import nativecore.Form;
import nativecore.Handles;

import org.json.JSONObject;

/** Registers the device with the app's server at "url" and shows the outcome on the label "show". */
public final class PushMessages implements Feature {
    private Form form;
    private String show;
    private String url;
    private long handle;

    @Override
    public void run(JSONObject args, Form form) {
        this.form = form;
        show = args.optString("show");
        url = args.optString("url");
        handle = Handles.add(this);
        CloudMessagingServices.NI_registerService(url, handle);
    }

    /** CloudMessagingServices.onRegisterServiceCompleted. */
    public void registered(boolean success, String error) {
        Results.show(form, show, success ? "Registered for messages at " + url : "Registration failed: " + error);
        Handles.release(handle);
    }
}
