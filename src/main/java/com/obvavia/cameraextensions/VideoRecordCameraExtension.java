/*
 * Records video to a file while an elapsed-time counter is shown over the camera preview.
 * onInstalled picks a focus mode, and onInitMediaRecorder configures the recorder's sources,
 * MPEG-4 container, H.264 and AAC encoders, and output file. onAddOverlay creates the timer
 * overlay. startRecording and stopRecording drive the owner's recording and the timer together, so
 * onAddOverlay must run before them and before onResetOverlay, which use the overlay without a
 * null check. Output goes to the path set by setVideoFile, or to a temp file created on the first
 * configuration.
 */
package com.obvavia.cameraextensions;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvavia.barcode.camera.CameraManager;
import com.obvavia.io.FileUtil;
import com.obvavia.ui.CameraView;

import java.io.File;

public class VideoRecordCameraExtension implements ICameraExtension {

    @Override
    public void onInstalled(CameraView owner) {
        mOwner = owner;

        if (mOwner.isAutoFocusSupported()) {
            if (mOwner.isFocusModeSupported(CameraManager.AUTO_FOCUS_MODE_CONTINUOUS)) {
                mOwner.setAutoFocusMode(CameraManager.AUTO_FOCUS_MODE_CONTINUOUS);
            } else {
                mOwner.setAutoFocusMode(CameraManager.AUTO_FOCUS_MODE_ONESHOT);
            }
        }
    }


    @Override
    public void onDispose() {

    }

    @Override
    public void onInitMediaRecorder(MediaRecorder mediaRecorder) {
        if (mediaRecorder == null) {
            return;
        }

        // MediaRecorder requires this order: sources, then output format, then output file and
        // encoders. Calling them out of order throws IllegalStateException.
        try {
            if (mMediaFile == null) {
                // The file is kept across recordings, so each recording writes to the same path.
                mMediaFile = FileUtil.createTempFile();
            }

            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(mMediaFile.getAbsolutePath());
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            // A zero or negative maximum duration turns off MediaRecorder's time limit.
            mediaRecorder.setMaxDuration(-1);
            
        } catch (Exception e) {
        }

    }

    @Override
    public void onPictureTaken(byte[] bytes) {

    }

    @Override
    public void onPreviewDataProc(byte[] bytes, int imgWidth, int imgHeight, int cameraOrientationAdjust) {

    }

    @Override
    public void onAddOverlay(ViewGroup overlayContainer) {
        mOverlay = new OverLayView(mOwner.getContext());
        overlayContainer.addView(mOverlay);
    }

    @Override
    public void onResetOverlay() {
        mOverlay.reset();
    }

    @Override
    public void onOverlayContainerSizeChanged(int w, int h) {

    }

    public void setVideoFile(String videoFilePath) {
        mMediaFile = (videoFilePath != null) ? new File(videoFilePath) : null;
    }

    public File getVideoFile() {
        return mMediaFile;
    }

    public void startRecording() {
        mOwner.startRecording();
        mOverlay.startTimer();
    }

    public void stopRecording() {
        mOwner.stopRecording();
        mOverlay.stopTimer();
    }

    private File mMediaFile;
    private CameraView mOwner;
    private OverLayView mOverlay;

    private class OverLayView extends LinearLayout {
        private long _startTime;
        private TextView _timerView;
        /**
         * A Handler built without a Looper is bound to the thread that constructs the view, so
         * timer ticks run on that thread and may update the TextView.
         */
        private Handler _timerHandler = new Handler();
        private Runnable _updateTimerThread;

        public OverLayView(Context context) {
            super(context);

            _timerView = new TextView(context);
            _timerView.setTextColor(Color.RED);
            setOrientation(LinearLayout.VERTICAL);
            addView(_timerView);

            _updateTimerThread = new Runnable() {

                public void run() {
                    // uptimeMillis pauses during deep sleep. For example, 3,725,400 ms gives 3725
                    // s, which splits into 1 h, 2 min and 5 s and is shown as "01:02:05".
                    long millis = SystemClock.uptimeMillis() - _startTime;
                    final long totalSeconds = millis / 1000;
                    final long hours = totalSeconds / 3600;
                    final long minutes = (totalSeconds % 3600) / 60;
                    final long seconds = (totalSeconds % 3600) % 60;

                    _timerView.setText((hours > 0 ? String.format("%02d", hours) : "00") + ":"
                            + String.format("%02d", minutes) + ":"
                            + String.format("%02d", seconds));

                    // Reposting every 500 ms keeps the shown second within half a second of the
                    // real one, until stopTimer removes the pending post.
                    _timerHandler.postDelayed(this, 500);
                }
            };
        }

        public void reset() {
            // Stopping first keeps a pending tick from overwriting the zeroed text.
            stopTimer();
            _timerView.setText("00:00:00");
        }

        public void startTimer() {
            _startTime = SystemClock.uptimeMillis();
            // A zero delay shows the first value at once instead of after the first interval.
            _timerHandler.postDelayed(_updateTimerThread, 0);
        }

        public void stopTimer() {
            _timerHandler.removeCallbacks(_updateTimerThread);
        }
    }
}
