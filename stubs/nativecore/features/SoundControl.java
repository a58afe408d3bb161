// Stand-in for the native library "ObvaviaMobileFramework": a script's stop, pause or resume of its sound.
package nativecore.features;

import com.obvavia.nativepeers.SoundPlayer;

import nativecore.DevicePeer;
import nativecore.Feature;
import nativecore.Form;
import nativecore.Java;

import org.json.JSONObject;

/** Stops, pauses or resumes (the args' "action") the form's sound player and shows its state. */
public final class SoundControl implements Feature {
    private static final String[] STATES = {"playing", "stopped", "paused"};

    @Override
    public void run(JSONObject args, Form form) {
        DevicePeer player = DevicePeer.started(form, SoundPlayer.class);
        if (player == null)
            return;
        Java.call(player.peer, "NI_" + args.optString("action"));
        player.show("Sound: " + STATES[(Integer) Java.call(player.peer, "NI_getState")]);
    }

    /** The form's sound player; the first sound a form plays starts it. */
    static DevicePeer player(Form form, JSONObject args) {
        DevicePeer player = DevicePeer.started(form, SoundPlayer.class);
        return player != null ? player : DevicePeer.start(form, args, SoundPlayer.class);
    }
}
