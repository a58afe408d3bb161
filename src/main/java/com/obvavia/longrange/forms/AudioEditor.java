/*
 * Edits one audio clip in a dialog: it records from the microphone into a temporary file, plays
 * back either that recording or the existing file, and lets the user edit a text label. A
 * three-value state (idle, recording, playing) decides which control and dialog buttons are shown,
 * and each state change re-runs the visualise methods. While recording, a timer polls the
 * recorder's amplitude every 100 ms and feeds the nested Indicator view, which draws a colored
 * level meter. When the dialog closes, a saved recording is copied over the existing file or
 * adopted as the new path, and the completion listener gets the result.
 */
package com.obvavia.longrange.forms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvavia.Application;
import com.obvavia.EventInfo;
import com.obvavia.Log;
import com.obvavia.PermissionHelper;
import com.obvavia.drawing.Size;
import com.obvavia.io.FileUtil;
import com.obvavia.longrange.ApplicationFileSystem;
import com.obvavia.longrange.R;
import com.obvavia.longrange.RC;
import com.obvavia.ui.CommonDialog;
import com.obvavia.ui.UIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioEditor implements FileEditor
{
    /**
     * One instance handles every dialog, player, recorder and click callback, so all events go
     * through the same methods.
     */
    private final Internal mInternal = new Internal();

    private FileEditor.OnCompletedListener mOnCompletedListener;

    private final CommonDialog mDialog = new CommonDialog();

    private ImageButton[] mControlButtons;
    private LinearLayout mControlView;

    private MediaPlayer mPlayer;
    private MediaRecorder mRecorder;

    /**
     * Runs on the main thread after the delay set in disableControlsTemporarily and clears
     * mDisableControls.
     */
    private final EnableControlsRunnable mEnableControlsRunnable = new EnableControlsRunnable();
    // This control is used to disable controls temporarily to prevent user
    // from treaking with them while the app loads teh sound clip.

    private PlayerState mPlayerState = PlayerState.IDLE;
    /**
     * Path of the clip being edited. A save either copies the recording onto it or replaces it
     * with the temporary file.
     */
    private File mMediaPath;
    /**
     * Label as given by the caller. It is compared with the text box to tell whether the label was
     * edited.
     */
    private String mInitialLabel = "";
    private boolean mShowLabel = false;
    private boolean mDisableControls;

    /**
     * Temporary file of the latest recording. While it is set it counts as a modification, and
     * playback uses it instead of mMediaPath.
     */
    private File mNewFile;

    /**
     * Stays open while mPlayer uses its file descriptor. It is closed each time the player is
     * replaced or the dialog closes.
     */
    private FileInputStream mFileInputStream;

    /**
     * Gates the record button; when false the clip can only be played.
     */
    private boolean mEditable;
    /**
     * When true, a save always adopts the temporary file as the new path and leaves mMediaPath's
     * file untouched.
     */
    private boolean mAlwaysCreateNewFileAfterEdit;

    private static final int BUTTON_RECORD = 0;
    private static final int BUTTON_PLAY = 1;
    private static final int BUTTON_STOP = 2;

    /**
     * All three items share the same id. onDismiss and showButton tell them apart by object
     * reference.
     */
    private static final CommonDialog.ButtonItem BUTTON_DONE = new CommonDialog.ButtonItem(1, R.string.main_cmd_done, true);
    private static final CommonDialog.ButtonItem BUTTON_SAVE = new CommonDialog.ButtonItem(1, R.string.main_soundclip_cmd_save, true);
    private static final CommonDialog.ButtonItem BUTTON_DISCARD = new CommonDialog.ButtonItem(1,
                                                                    R.string.main_soundclip_cmd_discard, true);

    private static final CommonDialog.ButtonItem[] mDialogButtons = new CommonDialog.ButtonItem[] {BUTTON_DONE, BUTTON_SAVE, BUTTON_DISCARD};

    /**
     * Zero or less sets no maximum duration on the recorder.
     */
    private int                      mRecordingDuration; // Duration in seconds
    /**
     * Element 0 is the compression level; the remaining elements are passed to
     * Indicator.setRecorderFeatures as band pairs.
     */
    private int[]                    mRecorderFeatures;
    /**
     * -1 and 0 leave the recorder's sampling rate unset.
     */
    private int                      mCompressionLevel = -1;

    /**
     * Permissions helper for requesting run time permission
     */
    private PermissionHelper           mPermissionHelper;

    private enum PlayerState
    {
        IDLE, RECORDING, PLAYING
    }

    public AudioEditor()
    {
        super();
        // Microphone permission is needed before show builds the dialog.
        mPermissionHelper = PermissionHelper.create(PermissionHelper.PERMISSIONTYPE_AUDIORECORD);
    }

    public void setEditable(boolean editable)
    {
        mEditable = editable;
    }

    public void setAlwaysCreateNewFileAfterEdit(boolean value)
    {
        mAlwaysCreateNewFileAfterEdit = value;
    }

    public void setOnCompletedListener(FileEditor.OnCompletedListener listener)
    {
        mOnCompletedListener = listener;
    }

    /**
     * Applied at once if the dialog view already exists, otherwise when show inflates it.
     */
    public void setShowLabel(boolean value)
    {
        mShowLabel = value;
        if (mControlView != null)
        {
            mControlView.findViewById(R.id.labelPanel).setVisibility(value ? View.VISIBLE : View.GONE);
        }
    }

    public void setRecordingDuration(int value)
    {
        mRecordingDuration = value;
    }

    /**
     * Only audio is accepted. Any other content type throws.
     */
    public void setContentType(int contentType)
    {
        switch (contentType)
        {
            case ApplicationFileSystem.ContentType.AUDIO:
                break;

            default:
                throw new FileEditor.ContentTypeNotSupportedException(contentType);
        }
    }

    @Override
    public void setFilePath(String path)
    {
        // Null clears the path, so without a recording there is nothing to play.
        mMediaPath = path != null ? new File(path) : null;
    }

    @Override
    public String getFilePath()
    {
        return mMediaPath != null ? mMediaPath.getAbsolutePath() : null;
    }

    /**
     * Builds a fresh control view on each call, wires it into the dialog and loads the player
     * before showing. Without microphone permission it only requests it, and no dialog appears.
     */
    public void show(Context context)
    {
        if (mPermissionHelper.checkPermission())
        {
            mControlView = (LinearLayout) Application.getMainActivity().getLayoutInflater().inflate(R.layout.soundclip_control, null);

            mControlView.findViewById(R.id.labelPanel).setVisibility(mShowLabel ? View.VISIBLE : View.GONE);

            // Indexed by the BUTTON_RECORD, BUTTON_PLAY and BUTTON_STOP constants.
            mControlButtons = new ImageButton[3];
            mControlButtons[BUTTON_PLAY] = (ImageButton) mControlView.findViewById(R.id.play);
            mControlButtons[BUTTON_RECORD] = (ImageButton) mControlView.findViewById(R.id.record);
            mControlButtons[BUTTON_STOP] = (ImageButton) mControlView.findViewById(R.id.stop);


            for (ImageButton control : mControlButtons)
            {
                control.setOnClickListener(mInternal);
            }

            visualiseLabel();

            mDialog.setButtons(mDialogButtons);
            mDialog.setContentView(mControlView);
            mDialog.setOnDismissListener(mInternal);

            // disable canceling
            mDialog.setCanceledOnTouchOutside(false);

            // onDismiss releases the player, so on a second show it is reloaded from the current
            // file here.
            if (mPlayer == null)
            {
                preparePlayer();
            }

            // The indicator belongs to the newly inflated view, so it must be configured on every
            // show. Features set after this call do not reach it until the next show.
            indicator().setRecorderFeatures(mRecorderFeatures);

            visualiseButtons();
            visualiseClipLength();
            visualiseIndicator();

            mDialog.setContentSize(new Size(500, 0));

            mDialog.show(context);
        }
        else
        {
            mPermissionHelper.requestPermission();
        }
    }

    @Override
    public void dismiss()
    {
        if (mDialog != null)
        {
            mDialog.dismiss();
        }
    }

    public void setLabel(String value)
    {
        mInitialLabel = value;
        visualiseLabel();
    }

    /**
     * Null or empty input is ignored and keeps the previous values.
     */
    public void setRecorderFeatures(int[] values)
    {
        if (values != null && values.length > 0)
        {
            // The first one is the compression level
            mCompressionLevel = values[0];
            mRecorderFeatures = values;
        }
    }

    /**
     * Returns the live text once the view exists, even after the dialog closes; before the first
     * show it returns the caller's label.
     */
    public String getLabel()
    {
        String label = mInitialLabel;
        if (mControlView != null)
        {
            label = ((EditText) mControlView.findViewById(R.id.soundclip_label_textbox)).getText().toString();
        }
        return label;
    }

    private class Internal implements CommonDialog.OnDismissListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener, View.OnClickListener
    {
        /**
         * saved is true only when Save was pressed and something changed. For example, a new
         * recording with mMediaPath set and mAlwaysCreateNewFileAfterEdit false is copied onto
         * mMediaPath, and the temp file is then deleted. A label-only edit reports true with no
         * file work.
         */
        public void onDismiss(CommonDialog dialog, EventInfo eventInfo, CommonDialog.ButtonItem button)
        {
            boolean done = button == BUTTON_SAVE;

            // Stopping first lets an active recording finish its file before the recorder is
            // released below.
            doStop();

            if (mPlayer != null)
            {
                mPlayer.release();
                mPlayer = null;
            }

            if (mRecorder != null)
            {
                mRecorder.release();
                mRecorder = null;
            }

            // Closed after the player is released, since the player was reading through this
            // stream's descriptor.
            disposeExistingFileInputStream();

            boolean saved = done ? isModified() : false;

            if (mNewFile != null)
            {
                if (saved)
                {
                    try
                    {
                        if (mMediaPath != null && !mAlwaysCreateNewFileAfterEdit )
                        {
                            FileUtil.copy(mNewFile, mMediaPath);
                        }
                        else
                        {
                            mMediaPath = mNewFile;
                            mNewFile = null;
                        }
                    }
                    catch (IOException e)
                    {
                        UIUtil.showError(e);
                        mMediaPath = mNewFile;
                        mNewFile = null;
                    }
                }

                // A temp file still set at this point was either discarded or copied, so it is
                // deleted. If the copy failed, the recorded temp file is kept as the result
                // instead.
                if (mNewFile != null)
                {
                    mNewFile.delete();
                    mNewFile = null;
                }
            }

            if (mOnCompletedListener != null)
            {
                mOnCompletedListener.onCompleted(AudioEditor.this, saved);
            }
        }

        /**
         * Refreshes the shown duration once the player reports it is prepared.
         */
        public void onPrepared(MediaPlayer player)
        {
            visualiseClipLength();
        }

        /**
         * When playback reaches the end, doStop returns to idle and reloads the player so the clip
         * can be played again.
         */
        public void onCompletion(MediaPlayer player)
        {
            doStop();
        }

        /**
         * Clicks are ignored until show has created the buttons.
         */
        public void onClick(View sender)
        {
            if (mControlButtons != null)
            {
                if (sender == mControlButtons[BUTTON_PLAY])
                {
                    doPlay();
                }
                else if (sender == mControlButtons[BUTTON_RECORD])
                {
                    doRecord();
                }
                else if (sender == mControlButtons[BUTTON_STOP])
                {
                    doStop();
                }
            }
        }

        /**
         * Returning false makes MediaPlayer also call onCompletion. That second doStop does
         * nothing, because the state is already idle.
         */
        public boolean onError(MediaPlayer player, int what, int extra)
        {
            doStop();
            Log.log("SoundClip", "Error occurred while playing soundclip, what =" + what + ", extra = " + extra); //$NON-NLS-1$ //$NON-NLS-2$
            return false;
        }

        public void onError(MediaRecorder recorder, int what, int extra)
        {
            doStop();
            Log.log("SoundClip", "Error occurred while recording soundclip, what =" + what + ", extra = " + extra); //$NON-NLS-1$ //$NON-NLS-2$
        }

        /**
         * Fires when the limit passed to setMaxDuration is hit, so the take is finalised the same
         * way as a manual stop.
         */
        public void onInfo(MediaRecorder mr, int what, int extra)
        {
            if(MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED == what)
            {
                // Media recording stopped after the maximum duration is reached during recording
                doStop();
            }
        }
    }

    /**
     * Only valid after show has inflated mControlView.
     */
    private Indicator indicator()
    {
        return (Indicator) mControlView.findViewById(R.id.soundclip_indicator);
    }

    /**
     * True when a recording exists or the label text differs from the initial label.
     */
    private boolean isModified()
    {
        boolean modified = mNewFile != null;
        modified = modified ? true : !getLabel().equals(mInitialLabel);

        return modified;
    }

    /**
     * Only starts from idle. The player was already prepared by preparePlayer, so start plays from
     * the beginning.
     */
    private void doPlay()
    {
        if (mPlayerState == PlayerState.IDLE)
        {
            try
            {
                disableControlsTemporarily();

                mPlayer.start();

                mPlayerState = PlayerState.PLAYING;
                visualiseButtons();
                visualiseClipLength();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                UIUtil.showError(e);
            }
        }
    }

    /**
     * Each take replaces the previous temporary file. The original file is untouched until a save.
     */
    private void doRecord()
    {
        if (mPlayerState == PlayerState.IDLE)
        {
            try
            {
                if (mNewFile != null)
                {
                    mNewFile.delete();
                    mNewFile = null;
                }

                mNewFile = FileUtil.createTempFile();

                // A new recorder is made per take, because doStop releases it.
                mRecorder = new MediaRecorder();

                disableControlsTemporarily();

                mRecorder.setOnInfoListener(mInternal);
                mRecorder.setOnErrorListener(mInternal);

                // MediaRecorder requires this order: set the source before the output format, and
                // set the format before the encoder and before prepare.
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mRecorder.setOutputFile(mNewFile.getAbsolutePath());
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                if (mRecordingDuration > 0)
                {
                    // Seconds to milliseconds; for example, 30 becomes 30000.
                    mRecorder.setMaxDuration(mRecordingDuration * 1000);
                }

                // Compression
                if(mCompressionLevel > 0)
                {
                    // Levels 2 and above 5 keep 44100 Hz. For example, level 4 gives 16000 Hz.
                    int samplingRate = 44100;
                    switch (mCompressionLevel)
                    {
                        case 1:
                            samplingRate = 48000;
                            break;
                        case 3:
                            samplingRate = 32000;
                            break;
                        case 4:
                            samplingRate = 16000;
                            break;
                        case 5:
                            samplingRate = 8000;
                            break;
                        default:
                            break;
                    }
                    mRecorder.setAudioSamplingRate(samplingRate);
                }

                // prepare must come before start. A failure in either is caught below, and the
                // state stays idle.
                mRecorder.prepare();
                mRecorder.start();

                // Started only after the recorder is running, because the task reads its
                // amplitude.
                startUpdatingTimer();

                mPlayerState = PlayerState.RECORDING;
                visualiseButtons();
                visualiseClipLength();
                visualiseIndicator();
            }
            catch (Exception e)
            {
                UIUtil.showError(e);
            }
        }
    }

    /**
     * Callers then run visualiseButtons, which hides all three controls. After 1500 ms the
     * runnable shows them again. Each call schedules another run.
     */
    private void disableControlsTemporarily()
    {
        mDisableControls = true;
        Application.runOnMainThreadWithDelay(mEnableControlsRunnable, 1500);
    }

    /**
     * Does nothing when idle. Both branches end in preparePlayer, so the player reflects the
     * current file from its start.
     */
    private void doStop()
    {
        if (mPlayerState == PlayerState.PLAYING)
        {
            // After natural completion the player is no longer playing, so stop is skipped.
            if (mPlayer.isPlaying())
            {
                mPlayer.stop();
            }
            preparePlayer();
            mPlayerState = PlayerState.IDLE;
            visualiseButtons();
            visualiseClipLength();
            visualiseIndicator();
        }
        else if (mPlayerState == PlayerState.RECORDING)
        {
            // The timer stops before the recorder is released, since its task calls
            // getMaxAmplitude on that recorder.
            stopUpdatingTimer();

            indicator().reset();

            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;

            mPlayerState = PlayerState.IDLE;
            // Loads the new temporary recording into the player, which makes Play available.
            preparePlayer();
            visualiseButtons();
            visualiseClipLength();
            visualiseIndicator();
        }
    }

    /**
     * Play needs idle, a loaded player and enabled controls. Record needs idle, editable and
     * enabled controls. Stop is shown only while busy. Dialog buttons appear only when idle: Save
     * and Discard if modified, Done otherwise. Outside taps are also disabled, so the dialog
     * cannot be closed mid-recording or mid-playback.
     */
    private void visualiseButtons()
    {
        if (mControlButtons != null)
        {
            mControlButtons[BUTTON_PLAY].setVisibility(
                mPlayerState == PlayerState.IDLE &&
                hasMedia() &&
                !mDisableControls ? View.VISIBLE : View.GONE);

            mControlButtons[BUTTON_RECORD].setVisibility(
                    mPlayerState == PlayerState.IDLE &&
                    mEditable &&
                    !mDisableControls ? View.VISIBLE : View.GONE);

            mControlButtons[BUTTON_STOP].setVisibility(
                mPlayerState != PlayerState.IDLE &&
                !mDisableControls ? View.VISIBLE : View.GONE);
        }

        if (mDialog != null)
        {
            boolean isModified = isModified();
            boolean idle = mPlayerState == PlayerState.IDLE;

            mDialog.showButton(BUTTON_SAVE, isModified && idle);
            mDialog.showButton(BUTTON_DISCARD, isModified && idle);
            mDialog.showButton(BUTTON_DONE, !isModified && idle);
        }
    }

    /**
     * The player exists only when preparePlayer found an existing file.
     */
    private boolean hasMedia()
    {
        return mPlayer != null;
    }

    private void visualiseIndicator()
    {
        Indicator indicator = indicator();
        switch (mPlayerState)
        {
            case RECORDING:
                indicator.setVisibility(View.VISIBLE);
                break;
            default:
                indicator.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Truncates the duration to two decimals: 12345 ms gives 12.345, then 1234.5, cast to 1234,
     * then 12.34. With no player it shows 0.0.
     */
    private void visualiseClipLength()
    {
        String text = "";

        double seconds = mPlayer != null ? ((double) mPlayer.getDuration()) / 1000 : 0;

        seconds = (long) (seconds * 100);
        seconds = seconds / 100;

        text = String.valueOf(seconds);

        // Requires the view built by show.
        TextView clipLengthText = (TextView) mControlView.findViewById(R.id.soundclip_length_text);

        switch (mPlayerState)
        {
            case RECORDING:
                clipLengthText.setText(R.string.main_soundclip_status_recording);
                break;
            case PLAYING:
                clipLengthText.setText(R.string.main_soundclip_status_playing);
                break;
            case IDLE:
                clipLengthText.setText(RC.S(R.string.main_soundclip_text_cliplength, text));
                break;
            default:
                break;
        }
    }

    private void visualiseLabel()
    {
        if (mControlView != null)
        {
            ((EditText) mControlView.findViewById(R.id.soundclip_label_textbox)).setText(mInitialLabel);
        }
    }

    /**
     * A close failure is shown and logged, and the field is cleared either way.
     */
    private void disposeExistingFileInputStream()
    {
        if (mFileInputStream != null)
        {
            try
            {
                mFileInputStream.close();
            }
            catch (IOException e)
            {
                UIUtil.showError(e);
                Log.log("SoundClip", "Failed to close media file"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            mFileInputStream = null;
        }
    }

    /**
     * Always releases any previous player first. If there is no current file, or it does not
     * exist, mPlayer stays null and Play is hidden. prepare runs synchronously here.
     */
    private void preparePlayer()
    {
        disposeExistingFileInputStream();
        if (mPlayer != null)
        {
            mPlayer.release();
            mPlayer = null;
        }

        try
        {
            String filePath = getCurrentFile();
            if (filePath != null && FileUtil.exists(filePath))
            {
                mFileInputStream = new FileInputStream(filePath);
                mPlayer = new MediaPlayer();
                mPlayer.setOnCompletionListener(mInternal);
                mPlayer.setOnErrorListener(mInternal);
                mPlayer.setOnPreparedListener(mInternal);
                mPlayer.setDataSource(mFileInputStream.getFD());
                mPlayer.prepare();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            UIUtil.showError(e);
        }
    }

    /**
     * A pending recording takes precedence over the saved path.
     */
    private String getCurrentFile()
    {
        String filePath = null;
        if (mNewFile != null)
        {
            filePath = mNewFile.getAbsolutePath();
        }
        else if (mMediaPath != null)
        {
            filePath = mMediaPath.getAbsolutePath();
        }
        return filePath;
    }

    /**
     * Timer for amplitude polling while recording. The flag stops a tick that is already running
     * when cancel is called, since Timer.cancel does not interrupt a running task.
     */
    Timer             mUpdatingTimer;
    boolean           mUpdatingTimerCancelled;

    private void startUpdatingTimer()
    {
        // Captured locally so the task keeps using this take's recorder after the field is
        // cleared.
        final MediaRecorder recorder = mRecorder;
        mUpdatingTimerCancelled = false;
        mUpdatingTimer = new Timer();
        mUpdatingTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                if(!mUpdatingTimerCancelled)
                {
                    // getMaxAmplitude returns the peak since its last call, from 0 to 32767.
                    // Math.log is the natural log, so an amplitude of 16384 gives c of about 0.5
                    // and about -13.86. A silent interval gives log(0), which is negative
                    // infinity.
                    double c = recorder.getMaxAmplitude() / (double)32767;
                    double decibels = 20 * Math.log(c);
                    // Runs on the timer thread. updateVoicePower uses postInvalidate, which may be
                    // called off the UI thread.
                    indicator().updateVoicePower(decibels);
                }
           }
        }, 0, 100);
    }

    private void stopUpdatingTimer()
    {
        mUpdatingTimerCancelled = true;
        // Cancelling discards the timer, so startUpdatingTimer creates a new one for each take.
        mUpdatingTimer.cancel();
        mUpdatingTimer = null;
    }

    /**
     * Scheduled by disableControlsTemporarily.
     */
    private class EnableControlsRunnable implements Runnable
    {
        public void run()
        {
            mDisableControls = false;
            visualiseButtons();
        }
    }

    /**
     * Horizontal level meter of up to 50 equal cells. Lit cells are filled with their band's color
     * and outlined in light gray.
     */
    public static class Indicator extends View
    {
        Paint _stokePaint;
        Paint _fillPaint;
        /**
         * Number of lit cells, from 0 to 50.
         */
        private int            _currentPowerRectNum;
        private final int      _MAX_RECT_NUM       = 50;
        private boolean        _hasVoicePowerIndicator;
        /**
         * Cell count and color per band, in left-to-right order.
         */
        private int[]          _rectsInBand;
        private int[]          _backColorOfBand;

        public Indicator(Context context)
        {
            this(context, null);
        }

        public Indicator(Context context, AttributeSet attrs)
        {
            this(context, attrs, 0);
        }

        /**
         * The fill color is set per band while drawing, and the outline paint stays light gray.
         */
        public Indicator(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);

            _stokePaint = new Paint();
            _fillPaint = new Paint();
            _stokePaint.setStrokeWidth(1);

            _stokePaint.setStyle(Paint.Style.STROKE);
            _stokePaint.setColor(Color.LTGRAY);

            _fillPaint.setStyle(Paint.Style.FILL);
        }

        /**
         * Called when recording stops, so that no cells are lit.
         */
        public void reset()
        {
            _currentPowerRectNum = 0;
            postInvalidate();
        }

        // bands recording features are percentages of the total length
        public void setRecorderFeatures(int[] values)
        {
            // Requires an odd length of at least 5: a compression level, then (percentage, color)
            // pairs. For example, [2, 60, g, 30, y, 20, r] gives 30, 15 and 10 cells. Percentages
            // are clamped to the remaining total of 100, and bands after the total is used up keep
            // 0 cells.
            _hasVoicePowerIndicator = false;
            if (values != null && values.length > 3 && (values.length - 1) % 2 == 0)
            {
                int bands = (values.length - 1) / 2;

                _rectsInBand = new int[bands];
                _backColorOfBand = new int[bands];
                int totalLength = 100;
                int currentBand = 0;
                for (int i = 1; i < values.length && totalLength > 0; i += 2)
                {
                    int bandLength = values[i] > totalLength ? totalLength : values[i];
                    _rectsInBand[currentBand] = bandLength *_MAX_RECT_NUM / 100;
                    _backColorOfBand[currentBand] = values[i+1];
                    totalLength -= bandLength;
                    currentBand++;
                }
                _hasVoicePowerIndicator = true;
            }
        }

        public void updateVoicePower(double decibel)
        {
            if (_hasVoicePowerIndicator)
            {
                // Maps decibels back to a fraction of 50 cells. For example, -13.86 times 0.03 is
                // -0.416, and 10 to that power is 0.384, which gives 19 cells. Negative infinity
                // gives 0 cells.
                _currentPowerRectNum = (int) (Math.pow(10, decibel * 0.03) * _MAX_RECT_NUM);
                postInvalidate();
            }
        }

        /**
         * Cell width is the canvas width divided by 50, rounded down; a 500 px canvas gives 10 px
         * cells. Each lit cell finds its band from cumulative counts, and the fill color changes
         * only when the band changes. Cells past the last band keep the previous color.
         */
        private void drawBand(Canvas canvas)
        {
            int height = canvas.getHeight() - 2;
            int width = canvas.getWidth() / _MAX_RECT_NUM;

            int currentBand = -1;
            for (int rectIndex = 0; rectIndex < _currentPowerRectNum; rectIndex++)
            {
                int left = rectIndex * width;
                if(_rectsInBand!=null)
                {
                    int rectsInBandsSoFar = 0;
                    for (int i = 0; i < _rectsInBand.length; i++)
                    {
                        rectsInBandsSoFar += _rectsInBand[i];
                        if(rectIndex < rectsInBandsSoFar)
                        {
                            if(i!=currentBand)
                            {
                                _fillPaint.setColor(_backColorOfBand[i]);
                                currentBand = i;
                            }
                            break;
                        }
                    }
                }

                canvas.drawRect(left, 0, left + width, height, _fillPaint);
                canvas.drawRect(left, 0, left + width, height, _stokePaint);
            }
        }

        /**
         * Nothing is drawn unless setRecorderFeatures received a valid band layout.
         */
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            if(_hasVoicePowerIndicator)
            {
                drawBand(canvas);
            }
        }

    }
}
