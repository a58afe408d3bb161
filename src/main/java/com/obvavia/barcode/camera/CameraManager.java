/*
 * Wraps an android.hardware.Camera for barcode scanning. openCamera attaches and configures a
 * camera through CameraConfigurationManager, then setPreviewSurface and startPreview begin the
 * preview. Each requestPreviewFrame asks for one frame, which PreviewCallback passes to the
 * registered listener. The mPreviewing flag is shared by the preview, focus and frame paths, and
 * each of them checks it before touching the camera. When no native continuous focus mode is
 * available, continuous focus is emulated by a loop in which AutoFocusCallback schedules
 * AutoFocusRunnable on the main thread, and that runnable calls autoFocus again.
 */
package com.obvavia.barcode.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.obvavia.Application;
import com.obvavia.Disposable;
import com.obvavia.Log;
import com.obvavia.ObjectUtil;
import com.obvavia.drawing.Size;
import com.obvavia.ui.HardwareUtil;

import java.io.IOException;
import java.util.List;

public final class CameraManager
    implements Disposable
{
    private static final long          AUTOFOCUS_INTERVAL_MS    = 1500L;            // delay (in ms) between continuous auto-focus requests

    /**
     * These are the only two values setAutoFocusMode maps to a camera focus mode. Any other value
     * selects nothing, so neither the camera nor mAutoFocusMode changes.
     */
    public static final int            AUTO_FOCUS_MODE_ONESHOT  = 1;
    public static final int            AUTO_FOCUS_MODE_CONTINUOUS = 2;

    /**
     * Each of these is one instance reused for every request, so the focus loop always reposts the
     * same runnable and callback objects.
     */
    private final AutoFocusCallback    mAutoFocusCallback       = new AutoFocusCallback();
    private final AutoFocusRunnable    mAutoFocusRunnable       = new AutoFocusRunnable();
    private final PreviewCallback      mPreviewCallback         = new PreviewCallback();

    /**
     * Filled in by HardwareUtil.openCameraIfPossible, and later read by getVideoRotation for the
     * lens facing and mounting orientation.
     */
    private final Camera.CameraInfo    mCameraInfo;
    private final CameraConfigurationManager mConfigManager;
    private       Camera               mCamera;                                     // the camera currently attached to
    private       Point                mPreviewSurfaceResolution;                   // resolution of the preview surface
    private       boolean              mPreviewing;                                 // tells if the preview is in progress
    /**
     * Starts as continuous and only changes when setAutoFocusMode finds a supported mode.
     * startPreview and adjustCameraOrientation re-apply it.
     */
    private       int                  mAutoFocusMode;
    private       OnPreviewImageAvailableListener
                                       mOnPreviewImageAvailableListener;

    public CameraManager()
    {
        mAutoFocusMode = AUTO_FOCUS_MODE_CONTINUOUS;
        mCameraInfo = new Camera.CameraInfo();
        mConfigManager = new CameraConfigurationManager();
    }

    @Override
    public void dispose()
    {
        closeCamera();
    }

    /**
     * An already open camera is reused, but its configuration is reapplied on every call. Returns
     * false when no camera could be opened.
     */
    public boolean openCamera(boolean preferBackFacing)
    {
        if(mCamera == null)
        {
            mCamera = HardwareUtil.openCameraIfPossible(preferBackFacing, mCameraInfo);
        }

        if(mCamera != null)
        {
            mConfigManager.initFromCameraParameters(mCamera);
            mConfigManager.setDesiredCameraParameters(mCamera);
        }

        return mCamera != null;
    }

    /**
     * Must follow a successful openCamera, because mCamera is used without a null check. Only an
     * IOException is caught; it is logged and the method returns false.
     */
    public boolean setPreviewSurface(SurfaceHolder holder)
    {
        boolean success = false;

        try
        {
            mCamera.setPreviewDisplay(holder);

            success = true;
        }
        catch(IOException ex)
        {
            Log.log("CameraManager", ex);
        }

        return success;
    }

    public Camera getCamera()
    {
        return mCamera;
    }

    /**
     * Allocates a new Point only when no size is stored yet or the width or height differs from
     * the stored one.
     */
    public void setPreviewSurfaceResolution(int width, int height)
    {
        if(mPreviewSurfaceResolution != null)
        {
            if(mPreviewSurfaceResolution.x != width || mPreviewSurfaceResolution.y != height)
            {
                mPreviewSurfaceResolution = new Point(width, height);
            }
        }
        else
        {
            mPreviewSurfaceResolution = new Point(width, height);
        }
    }

    /**
     * stopPreview runs first so mPreviewing is false before release. Any pending AutoFocusRunnable
     * or frame callback then sees that flag and does nothing.
     */
    public void closeCamera()
    {
        if(mCamera != null)
        {
            stopPreview();

            mCamera = ObjectUtil.dispose(mCamera);
        }
    }

    /**
     * Does nothing if there is no camera or preview is already running. Orientation is set before
     * the preview starts. Focus is applied after mPreviewing becomes true, because
     * setAutoFocusMode only starts the auto-focus loop while previewing.
     */
    public void startPreview()
    {
        if(mCamera != null &&  !mPreviewing)
        {
            adjustCameraOrientation();

            mCamera.startPreview();

            mPreviewing = true;

            setAutoFocusMode(mAutoFocusMode);
        }
    }

    /**
     * Combines the display rotation with the sensor mounting angle. Example for a back camera
     * mounted at 90 with the display at ROTATION_0: (90 - 0 + 360) % 360 = 90. With the display at
     * ROTATION_90 the result is (90 - 90 + 360) % 360 = 0.
     */
    public int getVideoRotation()
    {
        final Display defaultDisplay = Application.getWindowManager().getDefaultDisplay();
        final int rotation           = defaultDisplay.getRotation();
        int degrees                  = 0;

        switch(rotation)
        {
            case Surface.ROTATION_0:
                degrees = 0;
                break;

            case Surface.ROTATION_90:
                degrees = 90;
                break;

            case Surface.ROTATION_180:
                degrees = 180;
                break;

            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        boolean isCameraFrontFacing    = mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The front-camera branch negates the sum to undo the mirror. Example: orientation 270 and
        // rotation 0 give 270 % 360 = 270, then (360 - 270) % 360 = 90. With rotation 90 the sum
        // is 360 % 360 = 0, which ends as 0.
        int     videoRotationAngle     = isCameraFrontFacing ? (360 - (mCameraInfo.orientation + degrees) % 360) % 360  // compensate the mirror
                                                             : (mCameraInfo.orientation - degrees + 360) % 360;

        return videoRotationAngle;
    }

    /**
     * Requires an open camera, since mCamera is not null-checked. A running preview is stopped
     * around setDisplayOrientation. After the restart, a new frame is requested and focus is
     * re-armed so that scanning and the focus loop continue.
     */
    public void adjustCameraOrientation()
    {
        int videoRotation = getVideoRotation();
        if(mPreviewing)
        {
            mCamera.stopPreview();
        }

        mCamera.setDisplayOrientation(videoRotation);

        if(mPreviewing)
        {
            mCamera.startPreview();

            requestPreviewFrame();

            setAutoFocusMode(mAutoFocusMode);
        }
    }

    public void stopPreview()
    {
        if(mCamera != null && mPreviewing)
        {
            mCamera.stopPreview();
            mPreviewing = false;
        }
    }

    /**
     * The callback is one-shot, so each call delivers at most one frame. Continuous scanning
     * therefore needs another call after each frame arrives.
     */
    public void requestPreviewFrame()
    {
        if(mCamera != null && mPreviewing)
        {
            mCamera.setOneShotPreviewCallback(mPreviewCallback);
        }
    }

    public void setOnPreviewImageAvailableListener(OnPreviewImageAvailableListener listener)
    {
        mOnPreviewImageAvailableListener = listener;
    }

    /**
     * Picks the callback from the camera's current focus mode. In auto mode, mAutoFocusCallback is
     * used, so in continuous mode the emulated loop keeps running. In native continuous modes, the
     * anonymous callback cancels the focus so the camera resumes continuous focusing. Any other
     * mode gets no callback.
     */
    public void doOneShotFocus()
    {
        if(mCamera != null && mPreviewing)
        {
            final Camera.Parameters parameters = mCamera.getParameters();
            final String            focusMode  = parameters != null ? parameters.getFocusMode() : null;

            if(Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode))
            {
                mCamera.autoFocus(mAutoFocusCallback);
            }
            else if(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(focusMode) ||
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(focusMode))
            {
                mCamera.autoFocus(new Camera.AutoFocusCallback()
                {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera)
                    {
                        // Resumes continuous focusing after the one-shot focus completed.
                        if(mPreviewing)
                        {
                            camera.cancelAutoFocus();
                        }
                    }
                });
            }
            else
            {
                mCamera.autoFocus(null);
            }
        }
    }

    /**
     * Macro does not count here, even though setAutoFocusMode may fall back to it.
     */
    public boolean isAutoFocusSupported()
    {
        boolean isSupported = false;

        if(mCamera != null)
        {
            final Camera.Parameters parameters = mCamera.getParameters();

            if(parameters != null)
            {
                final List<String> autoFocusModes = parameters.getSupportedFocusModes();

                isSupported = autoFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO) ||
                              autoFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) ||
                              autoFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
        }

        return isSupported;
    }

    public int getAutoFocusMode()
    {
        return mAutoFocusMode;
    }

    /**
     * Maps the requested mode to a supported camera focus mode, and only applies and records it if
     * one is found. Example: continuous is requested and the camera offers only auto and macro.
     * Auto is chosen, so while previewing, autoFocus is called with mAutoFocusCallback and the
     * 1500 ms loop starts.
     */
    public void setAutoFocusMode(int autoFocusMode)
    {
        if(mCamera != null)
        {
            final Camera.Parameters parameters     = mCamera.getParameters();

            if(parameters != null)
            {
                final List<String> modes               = parameters.getSupportedFocusModes();
                String             focusMode           = null;
                boolean            originAutoFocusMode = false;

                if(autoFocusMode == AUTO_FOCUS_MODE_ONESHOT)
                {
                    if(modes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                    {
                        focusMode           = Camera.Parameters.FOCUS_MODE_AUTO;
                        originAutoFocusMode = true;
                    }
                    else if(modes.contains(Camera.Parameters.FOCUS_MODE_MACRO))
                    {
                        focusMode = Camera.Parameters.FOCUS_MODE_MACRO;
                    }
                }
                else if(autoFocusMode == AUTO_FOCUS_MODE_CONTINUOUS)
                {
                    // The native continuous modes are only considered on OS version 14 or higher.
                    // Below that, the code falls back to auto or macro.
                    if(Application.getOSVersion() >= 14)
                    {
                        if(modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                        {
                            focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                        }
                        else if(modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                        {
                            focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                        }
                    }

                    if(focusMode == null)
                    {
                        if(modes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                        {
                            focusMode           = Camera.Parameters.FOCUS_MODE_AUTO;
                            originAutoFocusMode = true;             // then a callback of mAutoFocusCallback will automatically do continuous auto-focus
                        }
                        else if(modes.contains(Camera.Parameters.FOCUS_MODE_MACRO))
                        {
                            focusMode = Camera.Parameters.FOCUS_MODE_MACRO;
                        }
                    }
                }

                if(focusMode != null)
                {
                    mAutoFocusMode = autoFocusMode;

                    parameters.setFocusMode(focusMode);

                    mCamera.setParameters(parameters);

                    if(originAutoFocusMode && mPreviewing)                      // to trigger a callback of mAutoFocusCallback
                    {
                        mCamera.autoFocus(mAutoFocusCallback);
                    }
                }
            }
        }
    }

    /**
     * Check if the device camera has a Flash viz Torch
     *
     * @return true if the device has Flash else false
     */
    public boolean hasTorch()
    {
        // Any exception, such as from a null camera or a null list of flash modes, is caught and
        // printed, and the method returns false.
        boolean hasTorch = false;

        try
        {
            Camera.Parameters parameters = mCamera.getParameters();

            if(parameters != null)
            {
                List<String> flashModes = parameters.getSupportedFlashModes();

                for(String flashMode : flashModes)
                {
                    if(flashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_TORCH))
                    {
                        hasTorch = true;

                        break;
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return hasTorch;
    }

    /**
     * Check if the camera torch is on
     *
     * @return true if torch is on
     */
    public boolean isTouchOn()
    {
        // The flash mode is compared case-insensitively, and any exception leaves the result
        // false.
        boolean isTouchOn = false;

        if(mCamera != null)
        {
            try
            {
                Camera.Parameters parameters = mCamera.getParameters();
                isTouchOn = parameters.getFlashMode().equalsIgnoreCase(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(parameters);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return isTouchOn;
    }

    /**
     * Switches between torch and off. Failures are only printed, so the caller gets no signal that
     * the switch did not happen.
     */
    public void switchTorch(boolean isOn)
    {
        if(mCamera != null)
        {
            try
            {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(isOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(parameters);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The image holds the raw bytes of one preview frame. Its size comes from
     * CameraConfigurationManager's camera resolution, not from the frame itself.
     */
    public interface OnPreviewImageAvailableListener
    {
        void onImageAvailable(CameraManager cameraManager, byte[] image, Size imageSize);
    }

    /**
     * Continues the focus loop only while the mode is continuous and the preview is running. In
     * one-shot mode the chain therefore stops after a single focus.
     */
    private class AutoFocusCallback
        implements Camera.AutoFocusCallback
    {
        @Override
        public void onAutoFocus(boolean success, Camera camera)
        {
            if(mAutoFocusMode == AUTO_FOCUS_MODE_CONTINUOUS && mPreviewing)
            {
                Application.runOnMainThreadWithDelay(mAutoFocusRunnable, AUTOFOCUS_INTERVAL_MS);
            }
        }
    }

    /**
     * Rechecks all state when it runs, because up to 1500 ms have passed and the camera may have
     * been closed or the mode changed.
     */
    private class AutoFocusRunnable
        implements Runnable
    {
        @Override
        public void run()
        {
            if(mCamera != null && mPreviewing && mAutoFocusMode == AUTO_FOCUS_MODE_CONTINUOUS)
            {
                mCamera.autoFocus(mAutoFocusCallback);
            }
        }
    }

    /**
     * Frames that arrive after stopPreview are dropped because mPreviewing is false. Without a
     * listener, frames are silently discarded.
     */
    private class PreviewCallback
        implements Camera.PreviewCallback
    {
        @Override
        public void onPreviewFrame(byte [] imageData, Camera camera)
        {
            if(mPreviewing)
            {
                final Point resolution = mConfigManager.getCameraResolution();
                final Size  imageSize  = new Size(resolution.x, resolution.y);

                if(mOnPreviewImageAvailableListener != null)
                {
                    mOnPreviewImageAvailableListener.onImageAvailable(CameraManager.this, imageData, imageSize);
                }
            }
        }
    }
}
