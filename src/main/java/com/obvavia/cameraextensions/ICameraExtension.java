/*
 * Callbacks that a CameraView owner makes into an installed extension: install and dispose,
 * recorder setup, captured still and preview-frame bytes, and creation, reset and resizing of the
 * extension's overlay views.
 */
package com.obvavia.cameraextensions;

import android.media.MediaRecorder;
import android.view.ViewGroup;

import com.obvavia.ui.CameraView;

public interface ICameraExtension {

    public void onInstalled(CameraView owner);
    public void onDispose();

    public void onInitMediaRecorder(MediaRecorder mediaRecorder);

    public void onPictureTaken(byte[] bytes);
    public void onPreviewDataProc(byte[] bytes, int imgWidth, int imgHeight, int cameraOrientationAdjust);

    public void onAddOverlay(ViewGroup overlayContainer);
    public void onResetOverlay();
    public void onOverlayContainerSizeChanged(int w, int h);
}
