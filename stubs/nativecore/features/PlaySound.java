// Stand-in for the native library "ObvaviaMobileFramework": a script's playing of a sound file.
package nativecore.features;

import nativecore.Definition;
import nativecore.DevicePeer;
import nativecore.Feature;
import nativecore.Form;
import nativecore.Java;

import org.json.JSONObject;

import java.io.File;

/** Plays the app's resource "file" "loops" times at "volume" (0 to 10) on the form's sound player. */
public final class PlaySound implements Feature {
    @Override
    public void run(JSONObject args, Form form) {
        DevicePeer player = SoundControl.player(form, args);
        player.show("Sound: playing");
        Java.call(player.peer, "NI_playFile", new File(Definition.resourceFolder(), args.optString("file")).getPath(),
                args.optInt("loops", 1), args.optInt("volume", 10));
    }
}
