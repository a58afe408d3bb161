/*
 * Plays either a sequence of synthesized beeps or an audio file, driven by calls from native code
 * through its peer. For beeps, NI_play turns the wave list into BeepWave records and asks native
 * code for one cycle of PCM per frequency. It then starts a low-priority thread that streams that
 * cycle through a mono AudioTrack, adds silence for intervals and moves from wave to wave until
 * the list ends. File playback uses a MediaPlayer whose completion listener counts loops. Both
 * paths free their players in NI_stop and report the end to native code through
 * _onPlayingFinished.
 */
package com.obvavia.nativepeers;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;

import com.obvavia.Application;
import com.obvavia.NativePeer;

import java.io.FileInputStream;
import java.io.IOException;

@SuppressWarnings("unused")
public class SoundPlayer extends NativePeer {
    /**
     * Max sample rate.
     */
    private final int MAX_SAMPLE_RATE = 48000;
    /**
     * Min beep frequency.
     */
    private final int MIN_FREQUENCY = 1;
    /**
     * Max bit width.
     */
    private final int MAX_BIT_WIDTH = 32;
    /**
     * State codes read and written by native code through NI_getState and NI_setState; NI_stop and
     * the beep thread write STOPPED when playback ends.
     */
    private final int RUNNING = 0;
    private final int STOPPED = 1;
    private final int PAUSED = 2;
    int mState = STOPPED;
    private int mCurrentWave = 0;
    private AudioTrack mAudioTrack;
    @SuppressWarnings("CanBeFinal")
    private byte[] mOneCycleBeepData = new byte[MAX_SAMPLE_RATE * (MAX_BIT_WIDTH >> 3)];
    private int mSoundDataIndex;
    /**
     * Waves are played in order; mCurrentWave indexes this array and the play thread advances it
     * as each wave finishes.
     */
    private BeepWave[] mBeepWaves;
    private Thread mPlayThread;
    /**
     * Loop flag for the play thread; it is set true just before the thread starts and cleared by
     * NI_stop or by the thread after the last wave.
     */
    private boolean mIsBeepPlaying;

    // Store the number of bytes of current beep data.
    private int mOneCycleBeepDataBytesLength;
    // Media player only for data file playing.
    private MediaPlayer mMediaPlayer;
    /**
     * Opened on the file path so its descriptor can be handed to mMediaPlayer; NI_stop closes it.
     */
    FileInputStream mAudioFileInputStream;
    // Record the number of times that playing repeatedly.
    private int mPlayingLoops;

    /**
     * Each wave entry is an Object[] of four Integers: duration ms, frequency, interval ms,
     * repetition. Entries of any other length are skipped. Earlier playback is stopped first, so
     * the previous play thread has ended before the shared buffer and fields are reused.
     */
    protected void NI_play(final Object[] waves, final int sampleRate, final int bitWidth) {
        NI_stop();
        mCurrentWave = 0;
        // If the given is null or the size of it is 0, using default wave.
        if (waves == null || waves.length <= 0) {
            // The default is one 1000 Hz tone of 1000 ms followed by 1000 ms of silence;
            // repetition stays 0, so it sounds once.
            final BeepWave wave = new BeepWave();
            wave.duration = 1000;
            wave.interval = 1000;
            wave.frequency = 1000;
            mBeepWaves = new BeepWave[1];
            mBeepWaves[0] = wave;
        } else {
            mBeepWaves = new BeepWave[waves.length];
            for (int i = 0; i < waves.length; i++) {
                Object[] waveData = (Object[]) waves[i];
                if (waveData.length != 4) {
                    continue;
                }
                final BeepWave beepWave = new BeepWave();
                beepWave.duration = (int) waveData[0];
                beepWave.frequency = (int) waveData[1];
                beepWave.interval = (int) waveData[2];
                beepWave.repetition = (int) waveData[3];
                mBeepWaves[i] = beepWave;
            }
        }
        // The first wave's cycle is generated before the thread starts; the returned count marks
        // how much of mOneCycleBeepData is valid.
        mOneCycleBeepDataBytesLength = _generateBeepPCM(peer(), mBeepWaves[mCurrentWave].frequency, sampleRate,
                bitWidth, mOneCycleBeepData);
        // Room for 4096 samples at the requested width, so 16 bits gives 8192 bytes; the same size
        // serves as the track buffer and as each write.
        final int bufferSize = 4096 * bitWidth / 8;
        // 24 and 32 bits are played at their own width where the platform has them (Android 12);
        // every other width but 8 is played as 16-bit PCM.
        final int audioFormat = (bitWidth == 8) ? AudioFormat.ENCODING_PCM_8BIT
                : (Application.getOSVersion() < Build.VERSION_CODES.S) ? AudioFormat.ENCODING_PCM_16BIT
                : (bitWidth == 24) ? AudioFormat.ENCODING_PCM_24BIT_PACKED
                : (bitWidth == 32) ? AudioFormat.ENCODING_PCM_32BIT : AudioFormat.ENCODING_PCM_16BIT;
        try {
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    audioFormat, bufferSize, AudioTrack.MODE_STREAM);
            mAudioTrack.play();
            mState = RUNNING;
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    // buffer to get waveFile PCM data.
                    byte[] sound = new byte[bufferSize];
                    boolean isPause = false;
                    // Temporary index of beep data.
                    int tempDataIndex = 0;
                    // Number of repetitions already played of the current wave.
                    int tempRepetition = 0;
                    // bytes count of per ms.
                    // When playing the sound, the data of one millisecond can also be cut off.
                    int bytesOfPreMillisecond = sampleRate * bitWidth / 8 / 1000;
                    // intervalLength and durationLength count bytes and are compared with
                    // milliseconds times bytesOfPreMillisecond; at 44100 Hz and 16 bits that is
                    // 88200 / 1000 = 88 bytes per ms, so a 500 ms interval is 44000 zero bytes.
                    int intervalLength = 0;
                    int durationLength = 0;
                    // Each pass fills the buffer, the last one part-way, and writes what it filled;
                    // clearing mIsBeepPlaying from NI_stop ends playback after the current write.
                    while (mIsBeepPlaying) {
                        int filled = 0;
                        for (int i = 0; i < bufferSize; i++) {
                            // filled counts the byte just set even when the loop breaks on it, so
                            // the final write includes that byte.
                            filled = i + 1;
                            if (isPause) {
                                // Get zero data when interval
                                sound[i] = 0;
                                intervalLength++;
                                // When an interval ends, the wave plays again while fewer than
                                // repetition extra plays have been made; otherwise the next wave
                                // starts. With repetition 2 a wave sounds three times.
                                if (intervalLength >= mBeepWaves[mCurrentWave].interval * bytesOfPreMillisecond) {
                                    if (tempRepetition < mBeepWaves[mCurrentWave].repetition) {
                                        tempRepetition++;
                                        isPause = false;
                                        intervalLength = 0;
                                    } else {
                                        // After the last wave the index wraps to 0 and the loop
                                        // ends; only the bytes filled in this pass are written.
                                        if (++mCurrentWave >= mBeepWaves.length) {
                                            mCurrentWave = 0;
                                            mIsBeepPlaying = false;
                                            isPause = false;
                                            intervalLength = 0;
                                            break;
                                        }
                                        // Each new wave regenerates the cycle for its frequency;
                                        // tempDataIndex restarts at 0 because the new cycle can
                                        // have a different length.
                                        mOneCycleBeepDataBytesLength = _generateBeepPCM(peer(),
                                                mBeepWaves[mCurrentWave].frequency, sampleRate, bitWidth,
                                                mOneCycleBeepData);
                                        isPause = false;
                                        intervalLength = 0;
                                        tempDataIndex = 0;
                                        tempRepetition = 0;
                                    }
                                }
                            } else {
                                int nextDataIndex = tempDataIndex + 1;
                                sound[i] = mOneCycleBeepData[tempDataIndex];
                                // Duration is only checked after a full cycle has been copied, so
                                // a tone always ends on a cycle boundary and can run up to one
                                // cycle past its duration.
                                if (nextDataIndex >= mOneCycleBeepDataBytesLength) {
                                    if (durationLength >= mBeepWaves[mCurrentWave].duration * bytesOfPreMillisecond) {
                                        // With an interval, silence follows and the repetition
                                        // check waits until the silence ends.
                                        if (mBeepWaves[mCurrentWave].interval > 0) {
                                            isPause = true;
                                            durationLength = 0;
                                        } else if (tempRepetition >= mBeepWaves[mCurrentWave].repetition) {
                                            if (++mCurrentWave >= mBeepWaves.length) {
                                                mCurrentWave = 0;
                                                mIsBeepPlaying = false;
                                                tempDataIndex = 0;
                                                durationLength = 0;
                                                break;
                                            }
                                            mOneCycleBeepDataBytesLength = _generateBeepPCM(peer(),
                                                    mBeepWaves[mCurrentWave].frequency, sampleRate, bitWidth,
                                                    mOneCycleBeepData);
                                            durationLength = 0;
                                            tempRepetition = 0;
                                        } else {
                                            tempRepetition++;
                                            durationLength = 0;
                                        }
                                    }
                                    // Wrapping to the start of the cycle lets the waveform repeat
                                    // without a gap.
                                    nextDataIndex = 0;
                                }
                                durationLength++;
                                tempDataIndex = nextDataIndex;
                            }
                        }
                        try {
                            // In MODE_STREAM this write blocks until the track accepts the data,
                            // which paces the loop to the playback rate.
                            mAudioTrack.write(sound, 0, filled);
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The track is stopped here on the play thread; NI_stop joins this thread
                    // before releasing the track.
                    mAudioTrack.stop();
                    mState = STOPPED;
                    // The finish callback is posted to the main thread and is skipped if the peer
                    // is gone by then.
                    Application.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (hasPeer()) {
                                _onPlayingFinished(peer());
                            }
                        }
                    }, false);
                }
            };
            mIsBeepPlaying = true;
            mPlayThread = new Thread(runnable);
            mPlayThread.start();
        } catch (final Exception e) {
            // If the track cannot be created or started, resources are freed and native code is
            // told at once, on the calling thread.
            e.printStackTrace();
            NI_stop();
            _onPlayingFinished(peer());
        }
    }

    /**
     * loops is the total number of plays, counting the first, so 0 and 1 both play once. volume is
     * divided by 10 to give the gain for both channels, so 5 gives 0.5 and 10 gives 1.0.
     */
    protected void NI_playFile(final String path, final int loops, final int volume) {
        NI_stop();
        mPlayingLoops = 0;
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // With loops 3, the file replays after the first and second completions and stops
                // after the third.
                mPlayingLoops++;
                if (mPlayingLoops < loops) {
                    mp.seekTo(0);
                    mp.start();
                } else {
                    NI_stop();
                    _onPlayingFinished(peer());
                }
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer mp, final int what, final int extra) {
                NI_stop();
                _onPlayingFinished(peer());
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener and the end is reported once.
                return true;
            }
        });
        try {
            mAudioFileInputStream = new FileInputStream(path);
            mMediaPlayer.setDataSource(mAudioFileInputStream.getFD());
            mMediaPlayer.setVolume(volume / 10f, volume / 10f);
            // Looping is left to the completion listener rather than MediaPlayer, so that plays
            // can be counted.
            mMediaPlayer.setLooping(false);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            // State becomes RUNNING only if the player reports that it is playing; otherwise it
            // stays STOPPED as NI_stop set it.
            if (mMediaPlayer.isPlaying() == true) {
                mState = RUNNING;
            }
        } catch (final Exception e) {
            e.printStackTrace();
            NI_stop();
            _onPlayingFinished(peer());
        }
    }

    /**
     * Stops whichever playback is active and frees its objects; with nothing active it only sets
     * STOPPED. Both play methods call it first, and file playback calls it when it ends.
     */
    protected void NI_stop() {
        try {
            if (mPlayThread != null) {
                mIsBeepPlaying = false;
                // A paused track is stopped first, so a write blocked on it returns and the join
                // below can finish.
                if (mState == PAUSED && mAudioTrack != null) {
                    mAudioTrack.stop();
                }
                mPlayThread.join();
            }
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mAudioFileInputStream != null) {
            try {
                mAudioFileInputStream.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            mAudioFileInputStream = null;
        }
        mState = STOPPED;
    }

    /**
     * Pauses only from RUNNING, and the state becomes PAUSED only when a player exists to pause.
     */
    protected void NI_pause() {
        if (mState == RUNNING) {
            if (mAudioTrack != null) {
                mAudioTrack.pause();
                mState = PAUSED;
            }
            if (mMediaPlayer != null) {
                mMediaPlayer.pause();
                mState = PAUSED;
            }
        }
    }

    /**
     * Restarts whichever player NI_pause paused and returns the state to RUNNING.
     */
    protected void NI_resume() {
        if (mState == PAUSED) {
            if (mAudioTrack != null) {
                mAudioTrack.play();

                mState = RUNNING;
            }
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
                mState = RUNNING;
            }
        }
    }

    protected int NI_getState() {
        return mState;
    }

    protected void NI_setState(final int state) {
        this.mState = state;
    }

    /**
     * Fills data with one cycle of the given frequency at the given rate and width; the returned
     * byte count bounds every read of the cycle.
     */
    private native int _generateBeepPCM(long nativePeer, int frequency, int sampleRate, int bitWidth, byte[] data);

    private native int _onPlayingFinished(long nativePeer);

    /**
     * One beep step: duration and interval are in milliseconds, frequency goes to the PCM
     * generator, and repetition is the number of extra plays after the first.
     */
    private class BeepWave {
        public int interval;
        public int duration;
        public int repetition;
        public int frequency;
    }
}
