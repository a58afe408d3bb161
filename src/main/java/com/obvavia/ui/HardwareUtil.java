package com.obvavia.ui;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;

import com.obvavia.Application;

public class HardwareUtil {
    @SuppressLint("NewApi")
    public static int getBackFacingCamera() {
        // Camera.getNumberOfCameras exists only from API level 9; older devices report no
        // back-facing camera.
        if (Build.VERSION.SDK_INT >= 9) {
            int cameraCount = Camera.getNumberOfCameras();

            for (int i = 0; i < cameraCount ; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    return i;
                }
            }
        }
        
        // -1 means no back-facing camera was found, or the device API level is below 9.
        return -1;
    }

    /**
     * This method has no API level check, so it needs API level 9 or above.
     */
    public static int getFrontFacingCamera() {
        int cameraCount = Camera.getNumberOfCameras();

        for (int i = 0; i < cameraCount ; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }

        return -1;
    }

    @SuppressLint("NewApi")
    public static boolean hasCamera() {
        if (Build.VERSION.SDK_INT < 9) {
            // Below API level 9 camera ids cannot be listed, so only the package feature flag is
            // checked.
            return Application.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        }
        else {
            return Camera.getNumberOfCameras() > 0;
        }
    }

    /** Opens a back-facing camera, or any camera if there are no back-facing cameras.  In either case the returned camera
     *  will be non-null if one or more cameras exist, and null if no cameras exist */
    public static Camera openBackFacingCameraIfPossible(Camera.CameraInfo outCameraInfo) {
        return openCameraIfPossible(true, outCameraInfo);
    }

    /** Returns true if the device contains a back-facing camera */
    public static boolean hasBackFacingCamera() {
        return getBackFacingCamera() >= 0;
    }

    /** Returns true if the device contains a front-facing camera */
    public static boolean hasFrontFacingCamera() {
        return getFrontFacingCamera() >= 0;
    }

    /** Opens a camera, if possible.  The returned camera will be non-null if one or more cameras exist, and null if no cameras exist.
     *  If the camera specified is not available then a different camera will be returned.  But it will still be non-null if one or more cameras
     *  exist. */
    public static Camera openCameraIfPossible(boolean preferBackFacing, Camera.CameraInfo outCameraInfo) {
        int cameraId;

        if (preferBackFacing) {
            cameraId = getBackFacingCamera();
        }
        else {
            cameraId = getFrontFacingCamera();
        }

        Camera c = null;

        if (cameraId >= 0) {
            c = Camera.open(cameraId);
        }

        // Falls back to camera 0 when the preferred facing is not present, so any camera beats
        // none.
        if (c == null && Camera.getNumberOfCameras() > 0) {
            cameraId = 0;
            c = Camera.open(cameraId);
        }

        if (c != null && outCameraInfo != null) {
            // The info is read for the id that was actually opened, which may be the fallback 0
            // and not the preferred camera.
            Camera.getCameraInfo(cameraId, outCameraInfo);
        }

        return c;
    }
}
