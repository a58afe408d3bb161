/*
 * Draws a box over the camera preview around the face found in each preview frame. onInstalled
 * creates and initialises the detector, and onAddOverlay adds a RectView to the overlay container.
 * Each onPreviewDataProc call runs detection on the raw frame, scales the face rectangle from
 * frame pixels to overlay pixels, and hands it to the RectView to draw. onDispose releases the
 * detector. Frames that arrive before onAddOverlay still go through detection but draw nothing.
 */
package com.obvavia.cameraextensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.view.View;
import android.view.ViewGroup;

import com.obvavia.facerecognition.FaceRecognition;
import com.obvavia.ui.CameraView;

public class FaceRecognitionCameraExtension implements ICameraExtension {

    @Override
    public void onInstalled(CameraView owner) {
        // create may return null; every later callback checks the field, so a null detector turns
        // this extension into a no-op.
        mFaceRecognition = FaceRecognition.create();
        if (mFaceRecognition != null) {
            mFaceRecognition.init(null);
        }

    }

    @Override
    public void onDispose() {
        if (mFaceRecognition != null) {
            mFaceRecognition.dispose();
            // Clearing the field makes a repeated onDispose harmless and stops onPreviewDataProc
            // from using the released detector.
            mFaceRecognition = null;
        }
    }

    @Override
    public void onInitMediaRecorder(MediaRecorder mediaRecorder) {

    }

    @Override
    public void onPictureTaken(byte[] bytes) {

    }

    @Override
    public void onPreviewDataProc(byte[] bytes, int imgWidth, int imgHeight, int cameraOrientationAdjust) {
        // When no result comes back, the overlay is left untouched, so the previous box stays on
        // screen until a new face result replaces it.
        if (mFaceRecognition != null) {
            FaceRecognition.Result result  = mFaceRecognition.doSingleFaceDetectionAndFeatureExtraction(bytes, imgWidth, imgHeight, cameraOrientationAdjust);
            if(mOverlay != null && result != null) {
                int overlayW = mOverlay.getWidth();
                int overlayH = mOverlay.getHeight();
                // The two axes are scaled separately from frame size to overlay size. For example,
                // a 640x480 frame on a 1280x960 overlay gives 2.0 for both, so a face left edge at
                // 100 is drawn at 200. The face position is scaled as returned;
                // cameraOrientationAdjust only reaches the detector.
                float wRadio = (float) overlayW / imgWidth;
                float hRadio = (float) overlayH / imgHeight;
                // The int casts truncate toward zero, so edges can land up to one overlay pixel
                // short.
                int left = (int) (result.getFacePosition().left * wRadio);
                int right = (int) (result.getFacePosition().right * wRadio);
                int top = (int) (result.getFacePosition().top * hRadio);
                int bottom = (int) (result.getFacePosition().bottom * hRadio);
                // A good detection quality draws a green box; any other value draws a red one.
                int rectColor = (result.getFaceDetectionQuality() == FaceRecognition.Result.FACE_DETECTION_QUALITY_GOOD) ? Color.GREEN : Color.RED;
                mOverlay.setFaceRect(left, top, right, bottom, rectColor);
                mOverlay.invalidate();
            }
        }
    }

    @Override
    public void onAddOverlay(ViewGroup overlayContainer) {
        mOverlay = new RectView(overlayContainer.getContext());
        overlayContainer.addView(mOverlay);
    }

    @Override
    public void onResetOverlay() {

    }

    @Override
    public void onOverlayContainerSizeChanged(int width, int height) {
        // The overlay fills the container from its top-left corner, so the overlay size read in
        // onPreviewDataProc is the container size.
        mOverlay.layout(0, 0, width, height);
    }

    private FaceRecognition mFaceRecognition;

    private RectView mOverlay;

    /**
     * Holds a single rectangle and colour and draws it as a 3-pixel outline. Each setFaceRect
     * overwrites the previous box rather than adding to it.
     */
    private class RectView extends View {

        public RectView(Context context) {
            super(context);
            mRect = new Rect();
            mPaint = new Paint();
        }

        public void setFaceRect(int left, int top, int right, int bottom, int color) {
            mRect.left = left;
            mRect.top = top;
            mRect.right = right;
            mRect.bottom = bottom;
            mRectColor = color;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if(mRect != null) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(3);
                mPaint.setColor(mRectColor);
                canvas.drawRect(mRect, mPaint);
            }

        }

        private Rect mRect;
        private Paint mPaint;
        private int mRectColor;
    }
}
