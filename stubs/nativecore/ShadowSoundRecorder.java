// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.nativepeers.SoundRecorder.
package nativecore;

import com.obvavia.nativepeers.SoundRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The recorder's state (0 recording, 1 stopped, 2 paused) reaches the script that started it. */
@Implements(SoundRecorder.class)
public class ShadowSoundRecorder {
    @Implementation
    protected void _recorderStateDelegate(long nativePeer, boolean success, int newState, String errorString) {
        DevicePeer recorder = DevicePeer.of(nativePeer);
        recorder.show(!success ? "Recorder failed: " + errorString
                : newState == 0 ? "Recording to " + recorder.args.optString("file") : "Recorder: stopped");
    }
}
