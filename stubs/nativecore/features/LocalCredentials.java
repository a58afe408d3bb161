// Stand-in for the native library "ObvaviaMobileFramework": the local IBM i sign-on an app's script starts.
package nativecore.features;

import com.obvavia.longrange.appfeatures.SetLocalIBMiCredentialsFeature;

import nativecore.Feature;
import nativecore.Form;
import nativecore.Handles;
import nativecore.IBMiHost;
import nativecore.Java;
import nativecore.Profiles;
import nativecore.Store;

import org.json.JSONObject;

/**
 * Asks for an IBM i user profile ("user" filled in) and password with the "message"; the IBM i
 * host checks each attempt. Credentials that sign on become the current profile's IBM i user and
 * password. The outcome is shown on the label "show" when the dialog goes.
 */
public final class LocalCredentials implements Feature {
    private Form form;
    private String show;
    private long handle;
    private SetLocalIBMiCredentialsFeature peer;
    private String signedOn;

    @Override
    public void run(JSONObject args, Form form) {
        this.form = form;
        show = args.optString("show");
        handle = Handles.add(this);
        peer = Java.newPeer(SetLocalIBMiCredentialsFeature.class, handle);
        Java.call(peer, "NI_presentUI", args.optString("user"), args.optString("message"));
    }

    /** SetLocalIBMiCredentialsFeature._setLocalIBMiCredentials. */
    public void set(String user, String password) {
        String error = IBMiHost.signOn(user, password);
        if (error == null) {
            Profiles.Profile profile = Profiles.get().current();
            profile.ibmiUser = user;
            profile.ibmiPassword = password;
            Store.save();
            signedOn = user;
        }
        Java.call(peer, "NI_onSetLocalIBMICredentialsFinished", error == null, error);
    }

    /** SetLocalIBMiCredentialsFeature._onDismissed. */
    public void dismissed(boolean cancelled) {
        Results.show(form, show, cancelled ? "IBM i sign-on cancelled"
                : signedOn != null ? "Signed on to the IBM i as " + signedOn : "IBM i sign-on failed");
        Handles.release(handle);
    }
}
