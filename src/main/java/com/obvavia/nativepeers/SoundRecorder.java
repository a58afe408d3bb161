/*
 * Records microphone audio to a file through MediaRecorder and reports each state change to native
 * code via updateState, which sets mState and calls the native delegate. Recording needs the audio
 * permission; without it the permission is requested and nothing starts. A limit set by
 * NI_setDuration before recording caps the length, and when the cap is reached the info listener
 * stops the recording.
 */
package com.obvavia.nativepeers;

import android.media.MediaRecorder;

import com.obvavia.Application;
import com.obvavia.NativePeer;
import com.obvavia.PermissionHelper;

@SuppressWarnings("unused")
public class SoundRecorder extends NativePeer {
    private final int MPEG4_AAC = 0;
    private final int AMR = 1;

    private final int RUNNING = 0;
    private final int STOPPED = 1;
    private final int PAUSED = 2;
    private MediaRecorder mRecorder;
    private PermissionHelper mPermissionHelper;
    private int mState;
    private int mDuration;

    public SoundRecorder() {
        mState = STOPPED;
        mPermissionHelper = PermissionHelper.create(PermissionHelper.PERMISSIONTYPE_AUDIORECORD);
    }

    /**
     * Output is MPEG-4 with AAC unless fileFormat is AMR, which selects AMR-NB for both container
     * and encoder.
     */
    protected void NI_recordToFile(final int quality, final int fileFormat, final String fileName) {
        if (mPermissionHelper.checkPermission()) {
            int format = MediaRecorder.OutputFormat.MPEG_4;
            int codec = MediaRecorder.AudioEncoder.AAC;

            NI_stop();
            mRecorder = new MediaRecorder();

            mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {

                @Override
                public void onError(final MediaRecorder mr, final int what, final int extra) {
                    mr.release();
                    // The field is cleared only if it still holds this recorder, so an error from
                    // an older recorder does not drop a newer one.
                    if (mRecorder == mr) {
                        mRecorder = null;
                    }
                    updateState(false, STOPPED, "error type:" + what + " extra code:" + extra);
                }
            });

            mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    switch (what) {
                    case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                        NI_stop();
                        break;
                    default:
                        break;
                    }
                }
            });

            if (fileFormat == AMR) {
                format = MediaRecorder.OutputFormat.AMR_NB;
                codec = MediaRecorder.AudioEncoder.AMR_NB;
            }
            try {
                // MediaRecorder requires this order: audio source, then output format, then output
                // file and encoder, then prepare and start.
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(format);
                mRecorder.setOutputFile(fileName);
                mRecorder.setAudioEncoder(codec);
                if (mDuration > 0) {
                    // mDuration is in seconds and setMaxDuration takes milliseconds, so 30 becomes
                    // 30000; zero or less sets no limit.
                    mRecorder.setMaxDuration(mDuration * 1000);
                }
                mRecorder.prepare();
                mRecorder.start();
                updateState(true, RUNNING, "");
            } catch (final Exception e) {
                // On failure the recorder is released, a trace is written and STOPPED is reported.
                Application.trace(e.getMessage());
                mRecorder.release();
                mRecorder = null;
                // String.valueOf turns a null message into the text "null" for the native side.
                updateState(false, STOPPED, String.valueOf(e.getMessage()));
            }
        } else {
            mPermissionHelper.requestPermission();
            // Reports success with STOPPED because this call only asks for the permission; nothing
            // here starts recording once it is granted.
            updateState(true, STOPPED, "");
        }
    }

    protected void NI_stop() {
        // Acts only when a recorder exists, so repeated calls report STOPPED once.
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
            updateState(true, STOPPED, "");
        }
    }

    protected void NI_pause() {
        // Pausing is not offered; native code receives a failure with the state given as RUNNING.
        updateState(false, RUNNING, "not supported");
    }

    protected int NI_getState() {
        return mState;
    }

    protected void NI_setDuration(final int duration) {
        mDuration = duration;
    }

    private void updateState(final boolean success, final int newState, final String errorString) {
        mState = newState;
        _recorderStateDelegate(peer(), success, newState, errorString);
    }

    private native void _recorderStateDelegate(long nativePeer, boolean success, int newState, String errorString);
}
