/*
 * Robolectric tests that open the demo app's Device then Sound form through AppDriver, tap its
 * buttons, and check what reached the shadowed AudioTrack, MediaPlayer, MediaRecorder and
 * Vibrator, along with the status texts the form shows. Tests that listen to AudioTrack output
 * keep their listener in the speaker field, and the After method unregisters it. Playback and
 * vibration finish off the main thread, so waitFor idles the main looper until a condition holds,
 * for at most ten seconds.
 */
package apptests;

import android.Manifest;
import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.Vibrator;

import com.obvavia.nativepeers.SoundRecorder;

import nativecore.App;
import nativecore.Core;
import nativecore.DevicePeer;
import nativecore.Java;
import nativecore.features.Beep;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVibrator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Beeps, sound files, recording and vibration, from the Device menu's Sound form. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    /**
     * Null in tests that register no listener; ShadowAudioTrack listeners are added through a
     * static method, so without the removal after each test they would keep receiving audio from
     * later tests.
     */
    private ShadowAudioTrack.OnAudioDataWrittenListener speaker;

    @After
    public void unplugTheSpeaker() {
        if (speaker != null)
            ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    private static AppDriver open() throws Exception {
        AppDriver app = AppDriver.startDemo();
        app.tap("Device");
        app.tap("Sound");
        return app;
    }

    /** Idles the main thread until the work on other threads makes the test true. */
    private static void waitFor(BooleanSupplier test) throws InterruptedException {
        // A timeout does not fail here, it just stops looping, so callers that need the condition
        // assert it afterwards.
        for (long end = System.currentTimeMillis() + 10000; !test.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
            AppDriver.idle();
        // Runs main-thread work once more after the condition turns true, so anything posted by
        // then is handled before the caller asserts.
        AppDriver.idle();
    }

    private static int sample(byte[] pcm, int index) {
        // Little-endian 16-bit PCM: the low byte is masked with 0xFF so it is not sign-extended,
        // and the high byte keeps its sign; bytes 0xFF, 0x7F give 32767 and 0x01, 0x80 give
        // -32767.
        return (short) ((pcm[2 * index] & 0xFF) | (pcm[2 * index + 1] << 8));
    }

    @Test
    public void aBeepPlaysTheCoresSineWave() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // The listener runs on the thread writing the audio, so writes and the later read both
        // lock on played.
        speaker = (track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(speaker);
        AppDriver app = open();
        app.tap("Beep");
        waitFor(() -> app.texts().contains("Sound: finished"));

        // 200 ms of 1000 Hz at 8000 samples a second, 16 bits: cycles of 8 samples, ending on a whole cycle, and nothing after it
        byte[] pcm;
        synchronized (played) {
            pcm = played.toByteArray();
        }
        // At 8 samples a cycle, sample 2 is the quarter-cycle peak and sample 6 the three-quarter
        // trough; 1608 samples of 2 bytes are 201 whole cycles, and sample 1602 is the peak of the
        // last one.
        assertEquals(0, sample(pcm, 0));
        assertEquals(32767, sample(pcm, 2));
        assertEquals(-32767, sample(pcm, 6));
        assertEquals(32767, sample(pcm, 200 * 8 + 2));
        assertEquals(201 * 8 * 2, pcm.length);
    }

    @Test
    public void a24BitBeepIsPlayedAt24Bits() throws Exception {
        int[] encoding = {0};
        speaker = (track, data, format) -> encoding[0] = format.getEncoding();
        ShadowAudioTrack.addAudioDataListener(speaker);
        AppDriver app = open();
        // Runs the Beep feature directly on the active form with a JSON request for 24 bits at
        // 8000 samples a second; the listener keeps the encoding of the last buffer written.
        new Beep().run(new JSONObject("{\"tones\": [[200, 1000, 0, 0]], \"rate\": 8000, \"bits\": 24}"), App.activeForm());
        waitFor(() -> app.texts().contains("Sound: finished"));
        assertEquals(AudioFormat.ENCODING_PCM_24BIT_PACKED, encoding[0]);
    }

    @Test
    public void aSequenceStoppedPartWayLetsAShorterOnePlay() throws Exception {
        // the speaker takes its buffers in real time: 8192 bytes are 512 ms
        CountDownLatch playing = new CountDownLatch(1);
        speaker = (track, data, format) -> {
            playing.countDown();
            try {
                // Blocking the writer for the buffer's play time keeps the alarm sequence playing
                // long enough for Stop to land part way through it.
                Thread.sleep(data.length / 16);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the playback thread can still see that it was
                // interrupted.
                Thread.currentThread().interrupt();
            }
        };
        ShadowAudioTrack.addAudioDataListener(speaker);
        AppDriver app = open();
        app.tap("Alarm");
        // Waits for the first buffer so Stop is tapped only once the sequence has really started.
        playing.await();
        app.tap("Stop");
        app.tap("Beep");
        waitFor(() -> app.texts().contains("Sound: finished"));
        assertTrue(app.texts().toString(), app.texts().contains("Sound: finished"));
    }

    @Test
    public void aFilePlaysItsLoopsAndCanBePaused() throws Exception {
        // Every media source reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AppDriver app = open();
        app.tap("Play chime");
        app.tap("Pause");
        assertTrue(app.texts().toString(), app.texts().contains("Sound: paused"));
        app.tap("Resume");
        // Still playing at 1500 ms shows more than one 1000 ms pass, and finished by 2500 ms shows
        // the loops end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(app.texts().toString(), app.texts().contains("Sound: playing"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(app.texts().toString(), app.texts().contains("Sound: finished"));
    }

    @Test
    public void recordingGoesToTheFileTheCoreNames() throws Exception {
        AppDriver app = open();
        app.tap("Record memo");
        assertTrue(app.texts().toString(), app.texts().contains("Recording to memo.amr"));
        // The MediaRecorder comes from the mRecorder field of the peer of the SoundRecorder
        // started on the active form, so its shadow can report how it was set up.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) Java.field(DevicePeer.started(App.activeForm(), SoundRecorder.class).peer, "mRecorder"));
        assertEquals(new File(Core.documentsFolder(), "memo.amr").getPath(), recorder.getOutputPath());
        assertEquals(MediaRecorder.OutputFormat.AMR_NB, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(30000, recorder.getMaxDuration());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        app.tap("Stop recording");
        // Stopping releases the recorder, not just stops it.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertTrue(app.texts().toString(), app.texts().contains("Recorder: stopped"));
    }

    @Test
    public void withoutTheMicrophoneTheRecorderAsksAndStaysStopped() throws Exception {
        AppDriver app = open();
        // Denied after the form opens and before Record is tapped, so the check happens when
        // recording starts.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        app.tap("Record memo");
        assertTrue(app.texts().toString(), app.texts().contains("Recorder: stopped"));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void vibrationRunsItsCycles() throws Exception {
        ShadowVibrator vibrator = shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
        AppDriver app = open();
        app.tap("Vibrate");
        assertTrue(app.texts().toString(), app.texts().contains("Vibrating 2 x 50 ms"));
        // The vibrator is cancelled once the cycles end; the last vibration must have lasted 50
        // ms.
        waitFor(vibrator::isCancelled);
        assertEquals(50, vibrator.getMilliseconds());
    }
}
