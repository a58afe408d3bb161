// Stand-in for the native library "ObvaviaMobileFramework": a script's beeps.
package nativecore.features;

import nativecore.DevicePeer;
import nativecore.Feature;
import nativecore.Form;
import nativecore.Java;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays the args' "tones", each [duration ms, frequency Hz, interval ms, repetitions], at the
 * sample "rate" and "bits", on the form's sound player (ShadowSoundPlayer computes the waves).
 */
public final class Beep implements Feature {
    @Override
    public void run(JSONObject args, Form form) {
        JSONArray tones = args.optJSONArray("tones");
        Object[] waves = new Object[tones != null ? tones.length() : 0];
        for (int i = 0; i < waves.length; i++) {
            JSONArray tone = tones.optJSONArray(i);
            waves[i] = new Object[] {tone.optInt(0), tone.optInt(1), tone.optInt(2), tone.optInt(3)};
        }
        DevicePeer player = SoundControl.player(form, args);
        player.show("Sound: playing");
        Java.call(player.peer, "NI_play", waves, args.optInt("rate", 8000), args.optInt("bits", 16));
    }
}
