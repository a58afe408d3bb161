// Stand-in for the native library "ObvaviaMobileFramework": a script's text message.
package nativecore.features;

import com.obvavia.nativepeers.SmsComposer;

import nativecore.DevicePeer;
import nativecore.Feature;
import nativecore.Form;
import nativecore.Java;

import org.json.JSONObject;

/**
 * Opens the SMS composer for the args' "to" with the "body"; how it ends shows on the form's
 * "result" label (ShadowSmsComposer).
 */
public final class Sms implements Feature {
    @Override
    public void run(JSONObject args, Form form) {
        DevicePeer composer = DevicePeer.start(form, args, SmsComposer.class);
        boolean shown = (Boolean) Java.call(composer.peer, "NI_show", Mail.strings(args.optJSONArray("to")), args.optString("body"));
        composer.show(shown ? "SMS: composing" : "SMS: not available");
        if (!shown)
            composer.release();
    }
}
