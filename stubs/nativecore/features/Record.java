// Stand-in for the native library "ObvaviaMobileFramework": a script's sound recording.
package nativecore.features;

import com.obvavia.nativepeers.SoundRecorder;

import nativecore.Core;
import nativecore.DevicePeer;
import nativecore.Feature;
import nativecore.Form;
import nativecore.Java;

import org.json.JSONObject;

import java.io.File;

/**
 * Records into the documents folder's "file", in "format" 0 (AAC) or 1 (AMR), for at most
 * "duration" seconds; with "stop" it stops the form's recording. The recorder's state shows on
 * the form's "result" label (ShadowSoundRecorder).
 */
public final class Record implements Feature {
    @Override
    public void run(JSONObject args, Form form) {
        DevicePeer recorder = DevicePeer.started(form, SoundRecorder.class);
        if (args.optBoolean("stop")) {
            if (recorder != null) {
                Java.call(recorder.peer, "NI_stop");
                recorder.release();
            }
            return;
        }
        if (recorder != null)
            recorder.release();
        recorder = DevicePeer.start(form, args, SoundRecorder.class);
        Java.call(recorder.peer, "NI_setDuration", args.optInt("duration"));
        Java.call(recorder.peer, "NI_recordToFile", args.optInt("quality"), args.optInt("format"),
                new File(Core.documentsFolder(), args.optString("file")).getPath());
    }
}
