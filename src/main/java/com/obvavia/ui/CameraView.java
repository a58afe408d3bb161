package com.obvavia.ui;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obvavia.Disposable;
import com.obvavia.Log;
import com.obvavia.barcode.camera.CameraManager;
import com.obvavia.cameraextensions.ICameraExtension;
import com.obvavia.drawing.Size;
import com.obvavia.longrange.ImageScalingInfo;
import com.obvavia.longrange.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Live preview of a camera, with an overlay container above it for the views of installed
 * extensions. Pictures, video recording and preview frames are handed to the extensions.
 * <p>
 * The camera is opened when the view is created and released by {@link #dispose()}. The preview
 * runs on a SurfaceView, so it starts once the surface exists: {@link #startPreview()} called
 * before that starts it when the surface is created.
 * <p>
 * A CameraManager opens the camera and runs its preview, orientation, focus and preview frames;
 * pictures, recording, flash modes and picture sizes use its camera directly.
 */
public class CameraView extends ViewGroup implements Disposable {

    /**
     * Flash settings, mapped to the Camera.Parameters.FLASH_MODE_* values.
     */
    public enum FlashMode {
        OFF,
        ON,
        TORCH,
        AUTO
    }

    public interface CameraViewListener {
        /**
         * Called each time the camera preview has started running.
         */
        void onPreviewStarted();
    }

    /**
     * Filled only when a camera opens; otherwise its facing stays 0, the back-facing value, so no
     * mirroring is applied.
     */
    private final Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
    private final ArrayList<ICameraExtension> mExtensions = new ArrayList<ICameraExtension>();
    private final Internal mInternal = new Internal();
    private final CameraManager mCameraManager = new CameraManager();
    private final SurfaceView mSurfaceView;
    private final OverlayContainer mOverlayContainer;
    private Camera mCamera;                     // mCameraManager's camera, null when there is none
    private MediaRecorder mMediaRecorder;
    private CameraViewListener mListener;
    private FlashMode mFlashMode = FlashMode.OFF;
    /**
     * Follows the SurfaceHolder callbacks; the preview can start only while this is true.
     */
    private boolean mSurfaceCreated;
    private boolean mPreviewWanted;             // startPreview was called and stopPreview was not
    /**
     * True only between a successful start and stopCameraPreview.
     */
    private boolean mPreviewing;
    private boolean mTakingPicture;             // a picture was asked for and its callback has not come

    public CameraView(Context context) {
        super(context);

        // The camera is opened at once, because extensions ask for its focus modes when they are
        // installed, before the preview starts. It stays null when the device has no camera.
        if (mCameraManager.openCamera(true)) {
            mCamera = mCameraManager.getCamera();
            // openCamera(true) opens the back-facing camera, else camera 0.
            Camera.getCameraInfo(Math.max(HardwareUtil.getBackFacingCamera(), 0), mCameraInfo);
            // The flash state starts from the camera's current mode.
            mFlashMode = toFlashMode(mCamera.getParameters().getFlashMode());
        }
        mCameraManager.setOnPreviewImageAvailableListener(mInternal);

        mSurfaceView = new SurfaceView(context);
        SurfaceHolder holder = mSurfaceView.getHolder();
        holder.addCallback(mInternal);
        // Needed for camera preview on old Android versions; newer versions ignore it.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        addView(mSurfaceView);

        // Added after the surface so it is drawn over the preview.
        mOverlayContainer = new OverlayContainer(context);
        addView(mOverlayContainer);
    }

    /**
     * Installs an extension: it gets onInstalled, then adds its views to the overlay container.
     */
    public void installExtension(ICameraExtension extension) {
        mExtensions.add(extension);
        // onInstalled comes before onAddOverlay. An extension installed while the preview runs
        // gets no onResetOverlay until the next start.
        extension.onInstalled(this);
        extension.onAddOverlay(mOverlayContainer);
    }

    public void setListener(CameraViewListener listener) {
        mListener = listener;
    }

    /**
     * Starts the preview now if the surface exists, otherwise when it is created.
     */
    public void startPreview() {
        // Remembered so surfaceCreated starts the preview later, and again whenever the surface is
        // recreated.
        mPreviewWanted = true;
        if (mSurfaceCreated) {
            startCameraPreview();
        }
    }

    public void stopPreview() {
        // Cleared so a new surface does not restart the preview.
        mPreviewWanted = false;
        stopCameraPreview();
    }

    public boolean isPreviewStarted() {
        return mPreviewing;
    }

    /**
     * Takes a picture while the preview runs. The JPEG bytes go to each extension's onPictureTaken.
     * The preview keeps running afterwards until stopPreview is called.
     */
    public void takePicture() {
        // The camera pauses its preview while taking a picture, so a second request before the
        // callback is refused here.
        if (mCamera != null && mPreviewing && !mTakingPicture) {
            mCamera.takePicture(null, null, mInternal);
            mTakingPicture = true;
        }
    }

    /**
     * Chooses the camera picture size for the next picture. Extensions resize the picture with the
     * same scaling afterwards, so the smallest size that gives the same result is chosen; for
     * percentages that is the largest size. Null or zero scaling leaves the size unchanged.
     */
    public void setTakenPictureSize(ImageScalingInfo scalingInfo) {
        if (mCamera != null && scalingInfo != null && !scalingInfo.isZero()) {
            Camera.Parameters parameters = mCamera.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedPictureSizes();

            if (sizes != null && !sizes.isEmpty()) {
                ImageScalingInfo scaling = scalingInfo;
                int rotation = getPictureRotation();
                // The picture is taken in sensor orientation and rotated later, so the scaling is
                // turned the same way the photo extension turns it.
                if (rotation == 90 || rotation == 270) {
                    scaling = scalingInfo.copy();
                    scaling.swapPortraitAndLandscape();
                    scaling.swapWidthAndHeight();
                }

                // Largest by pixel count; the list order is not relied on.
                Camera.Size largest = sizes.get(0);
                for (Camera.Size size : sizes) {
                    if (size.width * size.height > largest.width * largest.height) {
                        largest = size;
                    }
                }

                // The target is what the scaling gives for the largest size.
                Size target = scaling.resolve(largest.width, largest.height);
                // The largest size stays chosen when no smaller size qualifies.
                Camera.Size chosen = largest;
                for (Camera.Size size : sizes) {
                    // A smaller size qualifies only if it covers the target and resolves to the
                    // same target. Example: if the scaling resolves to 1024x768 from every size at
                    // least that big, the smallest such supported size wins.
                    if (size.width >= target.getWidth() && size.height >= target.getHeight()
                            && size.width * size.height < chosen.width * chosen.height
                            && scaling.resolve(size.width, size.height).equals(target)) {
                        chosen = size;
                    }
                }

                parameters.setPictureSize(chosen.width, chosen.height);
                mCamera.setParameters(parameters);
            }
        }
    }

    /**
     * The clockwise rotation (0, 90, 180 or 270) that turns a picture or preview frame from the
     * camera upright for the current display rotation.
     */
    public int getPictureRotation() {
        int rotation = mCameraManager.getVideoRotation();

        // The front camera's preview is mirrored but its pictures are not, so they turn the other
        // way.
        if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: 90 becomes 270, 270 becomes 90, and 0 stays 0 through the modulo.
            rotation = (360 - rotation) % 360;
        }

        return rotation;
    }

    /**
     * Starts recording video. The extensions configure the MediaRecorder (sources, output format
     * and file, encoders) in onInitMediaRecorder; the preview surface and orientation are set
     * here.
     */
    public void startRecording() {
        // One recorder at a time; without a camera nothing happens.
        if (mCamera != null && mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();

            // The camera is handed over to the recorder; it is taken back when recording ends.
            mCamera.unlock();
            mMediaRecorder.setCamera(mCamera);

            // Extensions set sources, format and output here, before prepare, because
            // MediaRecorder needs them first.
            for (ICameraExtension extension : mExtensions) {
                extension.onInitMediaRecorder(mMediaRecorder);
            }

            try {
                mMediaRecorder.setPreviewDisplay(mSurfaceView.getHolder().getSurface());
                // The hint stores the rotation in the file; the frames themselves are not turned.
                mMediaRecorder.setOrientationHint(getPictureRotation());
                mMediaRecorder.prepare();
                mMediaRecorder.start();
            } catch (IOException e) {
                // Any failure releases the recorder and locks the camera again, so isRecording
                // becomes false.
                onRecordingFailed(e);
            } catch (RuntimeException e) {
                onRecordingFailed(e);
            }
        }
    }

    public void stopRecording() {
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                // Thrown when no data was recorded, for example when stopped right after start.
                Log.log("CameraView", e);
            }
            // Released even after a failed stop, so the camera is always locked again.
            releaseMediaRecorder();
        }
    }

    public boolean isRecording() {
        return mMediaRecorder != null;
    }

    public FlashMode getFlashMode() {
        return mFlashMode;
    }

    /**
     * The mode is kept even when the camera does not support it; it is then not applied.
     */
    public void setFlashMode(FlashMode flashMode) {
        mFlashMode = flashMode;

        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> supportedModes = parameters.getSupportedFlashModes();
            String mode = toCameraFlashMode(flashMode);

            // Cameras without a flash report no modes at all.
            if (supportedModes != null && supportedModes.contains(mode)) {
                parameters.setFlashMode(mode);
                mCamera.setParameters(parameters);
            }
        }
    }

    public boolean isAutoFocusSupported() {
        return mCameraManager.isAutoFocusSupported();
    }

    /**
     * @param autoFocusMode 1 (one-shot: auto or macro focus) or 2 (continuous picture or video
     *                      focus), as in CameraManager.
     */
    public boolean isFocusModeSupported(int autoFocusMode) {
        boolean isSupported = false;

        if (mCamera != null) {
            List<String> modes = mCamera.getParameters().getSupportedFocusModes();

            // Mode values other than 1 and 2 report unsupported.
            if (autoFocusMode == CameraManager.AUTO_FOCUS_MODE_ONESHOT) {
                isSupported = modes.contains(Camera.Parameters.FOCUS_MODE_AUTO) ||
                        modes.contains(Camera.Parameters.FOCUS_MODE_MACRO);
            } else if (autoFocusMode == CameraManager.AUTO_FOCUS_MODE_CONTINUOUS) {
                isSupported = modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) ||
                        modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
        }

        return isSupported;
    }

    /**
     * Mode 1 focuses on doOneShotFocus; mode 2 focuses continuously. An unsupported mode leaves
     * the current mode unchanged.
     */
    public void setAutoFocusMode(int autoFocusMode) {
        mCameraManager.setAutoFocusMode(autoFocusMode);
    }

    public int getAutoFocusMode() {
        return mCameraManager.getAutoFocusMode();
    }

    /**
     * Focuses once while the preview runs; the callback reports the result.
     */
    public void doOneShotFocus(Camera.AutoFocusCallback callback) {
        // Ignored when the preview is not running, so the callback never comes then.
        if (mCamera != null && mPreviewing) {
            mCamera.autoFocus(callback);
        }
    }

    /**
     * Turns the preview to match the current display rotation, for example after the device was
     * rotated.
     */
    public void adjustCameraOrientation() {
        if (mCamera != null) {
            mCameraManager.adjustCameraOrientation();
        }
    }

    /**
     * Stops recording and the preview, releases the camera, then lets every extension clean up.
     */
    @Override
    public void dispose() {
        // Recording stops first because the recorder holds the camera, then the preview, then the
        // camera is released.
        stopRecording();
        stopPreview();
        mCameraManager.dispose();
        // With mCamera null, later calls that use the camera do nothing.
        mCamera = null;

        for (ICameraExtension extension : mExtensions) {
            extension.onDispose();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure sets the measured size that both children then take exactly.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The surface and the overlay container both fill the view.
        measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            // Child coordinates are relative to this view, so both children start at 0,0.
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }

    private void startCameraPreview() {
        if (mCamera != null && !mPreviewing) {
            // On failure mPreviewing stays false, so a later startPreview or a new surface tries
            // again.
            if (!mCameraManager.setPreviewSurface(mSurfaceView.getHolder())) {
                UIUtil.showMessage(R.string.main_camera_msg_failtostartpreview);
            } else {
                mCameraManager.startPreview();
                // The first frame is requested here; onImageAvailable requests each one after it.
                mCameraManager.requestPreviewFrame();
                mPreviewing = true;

                for (ICameraExtension extension : mExtensions) {
                    // Runs on every start, including restarts after the surface was recreated.
                    extension.onResetOverlay();
                }

                if (mListener != null) {
                    mListener.onPreviewStarted();
                }
            }
        }
    }

    private void stopCameraPreview() {
        if (mCamera != null && mPreviewing) {
            mCameraManager.stopPreview();
            mPreviewing = false;
            // A picture still pending is forgotten, so takePicture is not blocked after a restart.
            mTakingPicture = false;
        }
    }

    private void onRecordingFailed(Exception e) {
        Log.log("CameraView", e);
        releaseMediaRecorder();
        UIUtil.showMessage(R.string.main_camera_msg_errorvideorecording);
    }

    /**
     * Called only while both mMediaRecorder and mCamera are set.
     */
    private void releaseMediaRecorder() {
        mMediaRecorder.reset();
        mMediaRecorder.release();
        mMediaRecorder = null;
        // Takes the camera back from the recorder.
        mCamera.lock();
    }

    private static String toCameraFlashMode(FlashMode flashMode) {
        // OFF is the default, so FlashMode.OFF needs no case.
        String mode = Camera.Parameters.FLASH_MODE_OFF;

        switch (flashMode) {
            case ON:
                mode = Camera.Parameters.FLASH_MODE_ON;
                break;

            case TORCH:
                mode = Camera.Parameters.FLASH_MODE_TORCH;
                break;

            case AUTO:
                mode = Camera.Parameters.FLASH_MODE_AUTO;
                break;
        }

        return mode;
    }

    /**
     * Unknown modes (red-eye) and no mode at all count as OFF.
     */
    private static FlashMode toFlashMode(String mode) {
        FlashMode flashMode = FlashMode.OFF;

        if (Camera.Parameters.FLASH_MODE_ON.equals(mode)) {
            flashMode = FlashMode.ON;
        } else if (Camera.Parameters.FLASH_MODE_TORCH.equals(mode)) {
            flashMode = FlashMode.TORCH;
        } else if (Camera.Parameters.FLASH_MODE_AUTO.equals(mode)) {
            flashMode = FlashMode.AUTO;
        }

        return flashMode;
    }

    /**
     * Holds the extensions' overlay views over the preview and tells the extensions its size.
     */
    private class OverlayContainer extends FrameLayout {

        public OverlayContainer(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // Passed on for every size change, including the first layout.
            for (ICameraExtension extension : mExtensions) {
                extension.onOverlayContainerSizeChanged(w, h);
            }
        }
    }

    private class Internal implements SurfaceHolder.Callback, CameraManager.OnPreviewImageAvailableListener,
            Camera.PictureCallback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceCreated = true;
            if (mPreviewWanted) {
                startCameraPreview();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        /**
         * The preview cannot run without its surface. It is stopped and, since it is still
         * wanted, started again when a new surface is created.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceCreated = false;
            // mPreviewWanted is left set, so a new surface restarts the preview.
            stopCameraPreview();
        }

        /**
         * CameraManager hands over one frame per request, so the next one is asked for here.
         */
        @Override
        public void onImageAvailable(CameraManager cameraManager, byte[] image, Size imageSize) {
            // Computed once per frame for all extensions.
            int rotation = getPictureRotation();

            for (ICameraExtension extension : mExtensions) {
                extension.onPreviewDataProc(image, imageSize.getWidth(), imageSize.getHeight(), rotation);
            }

            // Requested only after every extension has returned, so a slow extension lowers the
            // frame rate instead of queueing frames.
            cameraManager.requestPreviewFrame();
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Cleared before the extensions run, so one may take another picture from its
            // onPictureTaken.
            mTakingPicture = false;
            // The camera stops its preview to take a picture. It is started again, so the view
            // still previews until stopPreview is called, for example after a failed picture.
            if (mPreviewing) {
                camera.startPreview();
            }

            for (ICameraExtension extension : mExtensions) {
                extension.onPictureTaken(data);
            }
        }
    }
}
