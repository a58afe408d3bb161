// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.nativepeers.SoundPlayer.
package nativecore;

import com.obvavia.nativepeers.SoundPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The core computes the PCM of one cycle of a beep's sine wave for the player's play thread, and
 * hears when the playing has finished.
 */
@Implements(SoundPlayer.class)
public class ShadowSoundPlayer {
    /**
     * One cycle of a full-scale sine at the frequency, sampled at the rate: 8-bit samples
     * unsigned, wider ones signed little-endian. Answers the number of bytes written.
     */
    @Implementation
    protected int _generateBeepPCM(long nativePeer, int frequency, int sampleRate, int bitWidth, byte[] data) {
        int bytes = bitWidth / 8;
        int samples = Math.min(Math.max(1, Math.round((float) sampleRate / frequency)), data.length / bytes);
        long peak = (1L << (bitWidth - 1)) - 1;
        for (int i = 0; i < samples; i++) {
            long value = Math.round(peak * Math.sin(2 * Math.PI * i / samples));
            if (bytes == 1)
                value += 128;
            for (int b = 0; b < bytes; b++)
                data[i * bytes + b] = (byte) (value >> (8 * b));
        }
        return samples * bytes;
    }

    @Implementation
    protected int _onPlayingFinished(long nativePeer) {
        DevicePeer.of(nativePeer).show("Sound: finished");
        return 0;
    }
}
