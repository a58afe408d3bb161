package com.obvavia.barcode.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;

import com.obvavia.Application;

import java.util.List;

/**
 * Chooses the camera preview size for the barcode scanner. The choice is made from the display
 * size, because the surface size is not passed in.
 */
final class CameraConfigurationManager
{
    private Point                      mScreenResolution;                           // display size, longer side first
    private Point                      mCameraResolution;                           // preview size in use

    CameraConfigurationManager()
    {
    }

    /**
     * Reads the display size and picks the supported preview size that is closest to it. Camera
     * preview sizes are always given landscape, so a portrait display is compared with its sides
     * swapped.
     */
    void initFromCameraParameters(Camera camera)
    {
        final Camera.Parameters parameters     = camera.getParameters();
        final Display           display        = Application.getWindowManager().getDefaultDisplay();
        final Point             displaySize    = new Point();

        display.getSize(displaySize);

        // Longer side first, to compare with the landscape preview sizes. Example: a 720x1280
        // portrait display becomes 1280x720.
        mScreenResolution = new Point(Math.max(displaySize.x, displaySize.y), Math.min(displaySize.x, displaySize.y));
        mCameraResolution = findBestPreviewSize(parameters, mScreenResolution);
    }

    void setDesiredCameraParameters(Camera camera)
    {
        final Camera.Parameters parameters = camera.getParameters();

        // initFromCameraParameters must have run first, otherwise mCameraResolution is null here.
        parameters.setPreviewSize(mCameraResolution.x, mCameraResolution.y);

        camera.setParameters(parameters);

        // The size is read back, so the resolution reported is the one the camera actually uses.
        final Camera.Size previewSize = camera.getParameters().getPreviewSize();

        // With no size reported, the chosen size is kept.
        if(previewSize != null)
        {
            mCameraResolution = new Point(previewSize.width, previewSize.height);
        }
    }

    Point getCameraResolution()
    {
        return mCameraResolution;
    }

    /**
     * The size with the smallest sum of side differences wins. Example: for a 1280x720 display,
     * 1280x720 beats 1920x1080 and 640x480. With no list, the current preview size is kept.
     */
    private static Point findBestPreviewSize(Camera.Parameters parameters, Point screenResolution)
    {
        final List<Camera.Size> sizes    = parameters.getSupportedPreviewSizes();
        // The fallback when the camera lists no supported sizes.
        Camera.Size             best     = parameters.getPreviewSize();
        int                     bestDiff = Integer.MAX_VALUE;

        if(sizes != null)
        {
            for(Camera.Size size : sizes)
            {
                // Example: 1920x1080 against a 1280x720 screen gives 640 + 360 = 1000.
                final int diff = Math.abs(size.width - screenResolution.x) + Math.abs(size.height - screenResolution.y);

                // Strict less-than keeps the first of equally close sizes, in the camera's list
                // order.
                if(diff < bestDiff)
                {
                    best     = size;
                    bestDiff = diff;
                }
            }
        }

        return new Point(best.width, best.height);
    }
}
