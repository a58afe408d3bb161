package com.obvavia.longrange;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvavia.Application;
import com.obvavia.EventInfo;
import com.obvavia.cameraextensions.TakePhotoCameraExtension;
import com.obvavia.cameraextensions.VideoRecordCameraExtension;
import com.obvavia.ui.ActionItem;
import com.obvavia.ui.ActionItemList;
import com.obvavia.ui.CameraView;
import com.obvavia.ui.CameraView.FlashMode;
import com.obvavia.ui.ViewController;

import java.io.File;

/**
 * This is the view controller class that provides the ability to capture photos and record / play video.
 * {@link CameraViewController} also provides callback to allow the caller to handle the acquired media file.
 * <p>To use this view controller:</p> 
 * <ol>
 * <li>Customise the media type by calling {@link #setMediaType(MediaType)}. The media type is either 
 *     {@link MediaType#PICTURE}) or {@link MediaType#VIDEO}. 
 * <li>Set the target media path</li>
 * <li>Set the callback {@link OnFinishedListener}. This is how we notify the caller
 * the media has been captured.</li>
 * </ol>
 */
public class CameraViewController extends ViewController {
    /**
     * Unique identifier action item ACCEPT.
     */
    private static final int ACTION_ACCEPT = 1;
    /**
     * Unique identifier action item CANCEL.
     */
    private static final int ACTION_CANCEL = 2;
    /**
     * Unique identifier action item TAKEPICTURE.
     */
    private static final int ACTION_TAKEPICTURE = 3;
    /**
     * Unique identifier action item RETAKEPICTURE.
     */
    private static final int ACTION_RETAKEPICTURE = 4;
    /**
     * Unique identifier action item RECORD.
     */
    private static final int ACTION_RECORD = 5;
    /**
     * Unique identifier action item PLAY.
     */
    private static final int ACTION_PLAY = 6;
    /**
     * Unique identifier action item STOP.
     */
    private static final int ACTION_STOP = 7;
    /**
     * Unique identifier action item FLASHON.
     */
    private static final int ACTION_FLASHON = 8;
    /**
     * Unique identifier action item FLASHOFF.
     */
    private static final int ACTION_FLASHOFF = 9;
    /**
     * Unique identifier action item FLASHAUTO.
     */
    private static final int ACTION_FLASHAUTO = 10;

    /**
     * A set of values representing all supported types of media.
     */
    public enum MediaType {
        /**
         * Still picture.
         */
        PICTURE,

        /**
         * Video clip.
         */
        VIDEO
    }

    /**
     * Defines the callback for receiving notifications from the {@link CameraViewController}.
     */
    public interface OnFinishedListener {

        /**
         * Is invoked when the {@code callingCtrl} is about to be hidden or popped from the view hierarchy. This
         * signifies the end of the capture process.
         * 
         * @param callingCtrl {@link CameraViewController} triggering calling this callback.
         * @param result True if a new media file has been successfully captured, otherwise false.
         * @param newMediaFile If {@code result} is equals to {@code true} contents will contain the newly captured
         *            media file, otherwise null.
         */
        public void onFinished(CameraViewController callingCtrl, boolean result, File newMediaFile,
            ExifInterface exif);
    }

    /**
     * Callback triggered when the timer expires to re-enable all actions. Only use this class if you want to avoid
     * creating a new class instance every time.
     */
    private class EnableActionsRunnable implements Runnable {
        /**
         * This one instance is reused for every delayed re-enable after starting or stopping a
         * recording, so scheduling it twice simply runs the same reset twice.
         */
        @Override
        public void run() {
            // We've waited for the configuration change to complete
            // and our camera preview to be restarted. At this point it
            // should be ok to re-enable all our actions.
            mDisableAllActions = false;
            // The action list is rebuilt from the cleared flag, which turns record, play, stop,
            // cancel and accept back on.
            invalidateActions();
        }
    }

    /**
     * {@link CameraView} which provides a live preview from a specified camera device.
     */
    private CameraView mCameraView;

    /**
     * Specifies the type of media to capture. The media type may be changed prior to activating the next preview
     * picture and should not be changed while the preview is active.
     */
    private MediaType mMediaType = MediaType.PICTURE;

    /**
     * Specifies the target file path of the media captured.
     */
    private String mMediaPath;

    /**
     * Indicates that a new media has been saved for further processing.
     */
    private boolean mHasMedia;

    /**
     * Indicates that a new media is being processed. Helps eliminating potential race condition caused by duplicate
     * onNewPictureAvailable callbacks received from the take photo extension.
     */
    private boolean mIsProcessingNewPhoto;

    /**
     * Indicates that an accepted media file has already been reported to the listener.
     */
    private boolean mResultReported;

    /**
     * Indicates that the playback view controller is being pushed on top of this controller.
     */
    private boolean mIsShowingPlayback;

    /**
     * The listener to invoke when the capture activity has finished.
     */
    private OnFinishedListener mOnFinishedListener;

    /**
     * A list of all view controller's actions.
     */
    private ActionItemList mActions;

    /**
     * Set when we are transitioning from locked to any orientation. We do not let the user interact with the camera
     * until this has been cleared.
     */
    private boolean mDisableAllActions;

    /**
     * Extension used for taking still images.
     */
    private TakePhotoCameraExtension mTakePhotoExt;

    /**
     * Extension for taking video clips.
     */
    private VideoRecordCameraExtension mVideoRecExt;

    /**
     * Preferred size of an image captured by the camera.
     */
    private ImageScalingInfo mPictureSize;

    /**
     * Preferred format of an image captured by the camera.
     */
    private Bitmap.CompressFormat mPictureFormat;

    /**
     * {@link Runnable} used to re-enable our actions once the configuration change has completed.
     */
    private final EnableActionsRunnable mEnableActionsRunnable;

    /**
     * Set the type of media to capture. The new value will be used for next preview start.
     * 
     * @param type New media type.
     */
    public void setMediaType(MediaType type) {
        // The visible actions depend on the media type, so they are refreshed at once. The capture
        // extension, however, is chosen only when the view is created.
        mMediaType = type;
        this.invalidateActions();
    }

    /**
     * Set path of the media file that will be used to save the newly capture picture or video clip.
     * 
     * @param mediaFile A fully qualified path to a file where a new camera image or video should be saved. Caller
     *            interpretation of the file path may be obtained from the {@code newMediaFile} argument returned via
     *            the {@link OnFinishedListener} callback triggered on completion.
     */
    public void setMediaFile(String mediaFile) {
        mMediaPath = mediaFile;
    }

    /**
     * Get the internal camera view used to provide an image preview.
     * 
     * @return View displaying image preview from the selected camera.
     */
    public CameraView getCameraView() {
        return mCameraView;
    }

    /**
     * Sets a scaling information object defining an optional size of new pictures captured using this view controller.
     * 
     * @param newPictureSizInfo If {@code null} is passed, the actual capture size will be determined by the device
     *            configuration of the selected camera.
     */
    public void setPictureSize(ImageScalingInfo newPictureSizInfo) {
        mPictureSize = newPictureSizInfo;
    }

    /**
     * Specifies the compression format used to save a newly captured picture.
     * 
     * @param fmt Compression format to be used for saving new photos.
     */
    public void setPictureFmt(Bitmap.CompressFormat fmt) {
        mPictureFormat = fmt;
    }

    /**
     * Install listener responsible for handling newly acquired picture data.
     * 
     * @param listener Callback to be invoke to allow further processing of acquired pictures.
     */
    public void setOnFinishedListener(OnFinishedListener listener) {
        mOnFinishedListener = listener;
    }

    public CameraViewController() {
        // mInternal must exist before onCreateView, because it is registered there as the picture
        // listener.
        mInternal = new Internal();
        mEnableActionsRunnable = new EnableActionsRunnable();
    }

    @Override
    protected ActionItemList onGetActions() {

        // The item list is built once and reused. Every later call only changes which items are
        // visible or enabled.
        if (mActions == null) {
            ActionItem[] items = {
                new ActionItem(ACTION_ACCEPT, android.R.string.ok),
                new ActionItem(ACTION_CANCEL, android.R.string.cancel),
                new ActionItem(ACTION_TAKEPICTURE, R.string.main_camera_cmd_takepicture),
                new ActionItem(ACTION_RETAKEPICTURE, R.string.main_camera_cmd_retakepicture),
                new ActionItem(ACTION_RECORD, R.string.main_camera_cmd_startrecording),
                new ActionItem(ACTION_PLAY, R.string.main_media_cmd_playvideo),
                new ActionItem(ACTION_STOP, R.string.main_camera_cmd_stop),
                new ActionItem(ACTION_FLASHAUTO, R.string.main_camera_cmd_flashauto),
                new ActionItem(ACTION_FLASHON, R.string.main_camera_cmd_flashon),
                new ActionItem(ACTION_FLASHOFF, R.string.main_camera_cmd_flashoff) };
            mActions = new ActionItemList(items);
        }

        boolean isStillImage = mMediaType == MediaType.PICTURE, isVideoRecording = mMediaType == MediaType.VIDEO;
        boolean isRecording = mCameraView != null && mCameraView.isRecording();

        // This dereferences mCameraView without a check, so actions must not be requested before
        // onCreateView has created the view.
        FlashMode flashMode = mCameraView.getFlashMode();
        mActions.setActionVisible(ACTION_FLASHAUTO, false);
        mActions.setActionVisible(ACTION_FLASHON, false);
        mActions.setActionVisible(ACTION_FLASHOFF, false);

        // The flash item that is shown reflects the current mode, and selecting it moves on to the
        // next mode. The cycle is OFF to TORCH or AUTO, then to OFF, with ON and AUTO in between.
        if (flashMode == FlashMode.OFF) {
            mActions.setActionVisible(ACTION_FLASHOFF, true);
        } else if ((flashMode == FlashMode.ON) || (flashMode == FlashMode.TORCH)) {
            mActions.setActionVisible(ACTION_FLASHON, true);
        } else if (flashMode == FlashMode.AUTO) {
            // In video mode AUTO is shown as the OFF item, because selecting the OFF item in video
            // mode leads to TORCH rather than AUTO.
            if (isVideoRecording) {
                mActions.setActionVisible(ACTION_FLASHOFF, true);
            } else {
                mActions.setActionVisible(ACTION_FLASHAUTO, true);
            }
        }

        mActions.setActionVisible(ACTION_CANCEL, !isRecording);
        mActions.setActionVisible(ACTION_ACCEPT, mHasMedia && !isRecording);
        // Retake is offered only while a captured picture is being shown, that is, when the
        // preview has been stopped after capture.
        mActions.setActionVisible(ACTION_RETAKEPICTURE, isStillImage && mHasMedia && !mCameraView.isPreviewStarted());
        mActions.setActionVisible(ACTION_TAKEPICTURE, isStillImage);
        mActions.setActionVisible(ACTION_RECORD, isVideoRecording);
        mActions.setActionVisible(ACTION_PLAY, isVideoRecording && mHasMedia && !isRecording);
        mActions.setActionVisible(ACTION_STOP, isVideoRecording);

        // Taking a picture needs a running preview. onPreviewStarted invalidates the actions so
        // this becomes enabled once the preview is running.
        mActions.enableAction(ACTION_TAKEPICTURE, mCameraView.isPreviewStarted());
        mActions.enableAction(ACTION_RECORD, !isRecording && !mDisableAllActions);
        mActions.enableAction(ACTION_PLAY, !mDisableAllActions);
        mActions.enableAction(ACTION_STOP, isRecording && !mDisableAllActions);
        mActions.enableAction(ACTION_CANCEL, !mDisableAllActions);
        mActions.enableAction(ACTION_ACCEPT, !mDisableAllActions);

        return mActions;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // The extension is chosen by the media type at this point, so changing the media type
        // later needs a new view before the other extension can be used.
        mCameraView = new CameraView(getContext());

        if (mMediaType == MediaType.PICTURE) {
            mTakePhotoExt = new TakePhotoCameraExtension();
            mTakePhotoExt.setOnNewPictureAvailableListener(mInternal);
            mCameraView.installExtension(mTakePhotoExt);
        } else {
            mVideoRecExt = new VideoRecordCameraExtension();
            mCameraView.installExtension(mVideoRecExt);
        }

        // Let us get informed when the preview is available to update the actions.
        mCameraView.setListener(new CameraView.CameraViewListener() {

            @Override
            public void onPreviewStarted() {
                CameraViewController.this.invalidateActions();
            }

        });

        // Start the preview with the selected camera.
        mCameraView.startPreview();

        return mCameraView;
    }

    @Override
    public void onDestroyView() {
        // Dispose camera view which will clean any system resources.
        mCameraView.dispose();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // We need to update the preview orientation during configuration changes.

        if (mCameraView != null && !mCameraView.isRecording()) {
            // Cameras don't expect to be rotated while recording.
            mCameraView.adjustCameraOrientation();
        }
        // The orientation is adjusted before the superclass handles the change. While recording,
        // the orientation is left as it was, and ACTION_RECORD also locks the screen orientation.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        // This reports a result of false when the controller pauses, unless an accept has already
        // been reported or the playback view controller is being shown.
        if (mIsShowingPlayback) {
            mIsShowingPlayback = false;
            return;
        }
        if (mOnFinishedListener != null && !mResultReported) {
            // A valid file hasn't been captured on completion -> execute callback with empty argument to signify a
            // cancel action.
            mOnFinishedListener.onFinished(this, false, null, null);
        }
    }

    @Override
    protected void onActionSelected(ActionItem action) {
        // Defensive check to ensure it is safe to process new action.
        if (mIsProcessingNewPhoto)
            return;

        switch (action.getID()) {
            case ACTION_ACCEPT:
                if (mOnFinishedListener != null) {
                    mResultReported = true;
                    if (mMediaType == MediaType.PICTURE) {
                        // The new file is accepted before the listener asks for it, so the
                        // listener receives the accepted file and its EXIF data.
                        mTakePhotoExt.acceptNewMediaFile();
                        mOnFinishedListener.onFinished(this, true, mTakePhotoExt.getNewMediaFile(),
                            mTakePhotoExt.getExif());
                    } else {
                        mOnFinishedListener.onFinished(this, true, mVideoRecExt.getVideoFile(), null);
                    }
                }
                break;

            case ACTION_CANCEL: {

                // A video is written straight to the target path, so cancelling must delete that
                // file. A picture file is not deleted here.
                if (mMediaType == MediaType.VIDEO) {
                    // Since we are recording video we have acquired a preview. We need to take care
                    // of stopping the preview degrading the responsiveness of our UI.
                    if (mCameraView.isPreviewStarted()) {
                        mCameraView.stopPreview();
                    }
                    // The media file has already been saved (the capture happens directly to that
                    // file so let us go ahead a remove it).
                    if (mHasMedia) {
                        File videoFile = mVideoRecExt.getVideoFile();
                        if (videoFile != null) {
                            videoFile.delete();
                        }
                        mHasMedia = false;
                    }

                } else if (mCameraView.isPreviewStarted()) {
                    // We should stop the camera from here.
                    mCameraView.stopPreview();
                }

                // Let us update our actions.
                invalidateActions();

                // Execute the callback to notify any interested parties.
                if (mOnFinishedListener != null) {
                    // A cancel reports a result of false with no file and no EXIF data.
                    mOnFinishedListener.onFinished(this, false, null, null);
                }
            }

                break;

            case ACTION_TAKEPICTURE:
                // Capture a picture with the requested configuration.
                mTakePhotoExt.setPictureSize(mPictureSize);
                mTakePhotoExt.setPictureFmt(mPictureFormat);
                mTakePhotoExt.setNewMediaFilePath(mMediaPath);

                mTakePhotoExt.takePicture();
                // The provided extension will trigger a callback to process the newly acquired photo as
                // soon as it becomes available.
                mIsProcessingNewPhoto = true;
                break;

            case ACTION_RETAKEPICTURE:
                mHasMedia = false;
                // Resume previewing.
                mCameraView.startPreview();
                // Update our actions.
                invalidateActions();
                break;

            case ACTION_RECORD:
                mVideoRecExt.setVideoFile(mMediaPath);
                mVideoRecExt.startRecording();
                // Actions stay disabled for 1500 ms so the orientation lock and preview restart
                // can settle before the user can stop the recording.
                mDisableAllActions = true;
                // Lock to our current configuration.
                Application.getMainActivity().setRequestedOrientation(getCurrentScreenOrientation().toInt());
                invalidateActions();
                Application.runOnMainThreadWithDelay(mEnableActionsRunnable, 1500);
                break;

            case ACTION_PLAY:
                // Let the user play a preview of the recorded video.
                VideoPlaybackViewController playCtrl = new VideoPlaybackViewController();

                // The preview is restarted on dismiss only if it was running when playback began.
                if (mCameraView.isPreviewStarted()) {
                    // Stop our preview if any and attach a listener to resume preview when playback
                    // view controller is dismissed.
                    mCameraView.stopPreview();
                    playCtrl.setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(ViewController viewCtrl, EventInfo eventInfo) {
                            mCameraView.startPreview();
                        }
                    });
                }

                playCtrl.setOnCompletionListener(mInternal);
                // This needs a recorded file, because it dereferences the video file without a
                // null check.
                playCtrl.setMediaPath(mVideoRecExt.getVideoFile().getAbsolutePath());
                mIsShowingPlayback = true;
                pushViewController(playCtrl);
                playCtrl.startPlayback();
                break;

            case ACTION_STOP:
                mVideoRecExt.stopRecording();
                // The clip is counted as captured as soon as recording stops, and the orientation
                // lock from recording is released here.
                mHasMedia = true;
                // Unlock the orientation to take the preferred setting defined in the manifest.
                Application.getMainActivity().requestScreenOrientationByManifest();
                mDisableAllActions = true;
                invalidateActions();
                // Enable all actions after a short period
                Application.runOnMainThreadWithDelay(mEnableActionsRunnable, 1500);
                break;

            case ACTION_FLASHON:
                // Each flash item moves to the next mode rather than setting the mode it is named
                // after. ACTION_FLASHON switches to OFF.
                mCameraView.setFlashMode(FlashMode.OFF);
                invalidateActions();
                break;

            case ACTION_FLASHOFF:
                if (mMediaType == MediaType.VIDEO) {
                    // Flash can be used permanently as a torch-light in several devices
                    mCameraView.setFlashMode(FlashMode.TORCH);
                } else {
                    // Auto configuration is not supported in video
                    mCameraView.setFlashMode(FlashMode.AUTO);
                }
                invalidateActions();
                break;

            case ACTION_FLASHAUTO:
                // AUTO moves to ON, which completes the picture-mode cycle of OFF, AUTO, ON and
                // back to OFF.
                mCameraView.setFlashMode(FlashMode.ON);
                invalidateActions();
                break;
        }
    }

    private class Internal implements TakePhotoCameraExtension.OnNewPictureAvailableListener,
        VideoPlaybackViewController.OnCompletionListener {

        @Override
        public void onNewPictureAvailable(File pictureFile, ExifInterface exif) {
            // A new picture has been acquired successfully. There is no need to continue previewing.
            mCameraView.stopPreview();
            mHasMedia = true;
            mIsProcessingNewPhoto = false;
            // Update our actions to provide an option for our new picture.
            CameraViewController.this.invalidateActions();
        }

        @Override
        public void onGetNewPictureFailed() {
            // After a failed capture, take picture becomes usable again with no media to accept.
            mHasMedia = false;
            mIsProcessingNewPhoto = false;
            CameraViewController.this.invalidateActions();
        }

        @Override
        public void onCompletion(VideoPlaybackViewController playbackViewCtrl, boolean isError) {
            // Once playback is completed we should get back to our camera preview.
            playbackViewCtrl.popViewController();
        }

    }

    private final Internal mInternal;
}
