// Stand-in for the native library "ObvaviaMobileFramework": the fingerprint sign-on an app's script starts.
package nativecore.features;

import com.obvavia.longrange.appfeatures.FingerprintFeature;

import nativecore.Feature;
import nativecore.Form;
import nativecore.Handles;
import nativecore.Java;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * With "users" (user, password and domain triples) lets the user pick one of them; else tells
 * whether the device has a sensor with enrolled fingers and asks for a finger. What comes back is
 * shown on the label "show".
 */
public final class Fingerprint implements Feature {
    private Form form;
    private String show;
    private long handle;

    @Override
    public void run(JSONObject args, Form form) {
        this.form = form;
        show = args.optString("show");
        handle = Handles.add(this);
        FingerprintFeature peer = Java.newPeer(FingerprintFeature.class, handle);
        JSONArray users = args.optJSONArray("users");
        if (users != null) {
            String[] triples = new String[users.length()];
            for (int i = 0; i < triples.length; i++)
                triples[i] = users.optString(i);
            peer.NI_showUserPickerDialog(triples);
            return;
        }
        Results.show(form, show, "Sensor: " + yesNo(peer.NI_hasDevice())
                + ", fingers enrolled: " + yesNo(peer.NI_hasEnrolledFingerprints()));
        peer.NI_startAuth(null, null);
    }

    /** FingerprintFeature._onTouchIDCompleted. */
    public void completed(boolean ok, boolean cancelled, int code, String message) {
        Results.show(form, show, ok ? "Fingerprint accepted" : cancelled ? "Fingerprint cancelled"
                : "Fingerprint failed (" + code + "): " + message);
        Handles.release(handle);
    }

    /** FingerprintFeature._onUserSelected. */
    public void userSelected(boolean cancelled, String user, String password, String domain) {
        Results.show(form, show, cancelled ? "No user chosen" : "Chosen: " + domain + "\\" + user);
        Handles.release(handle);
    }

    private static String yesNo(boolean value) {
        return value ? "yes" : "no";
    }
}
