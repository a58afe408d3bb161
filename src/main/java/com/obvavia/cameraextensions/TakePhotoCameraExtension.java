/*
 * Takes a still photo, writes it to a file, and optionally resizes, rotates or converts it to PNG.
 * It then updates EXIF tags, shows a scaled copy over the camera, and tells a listener the
 * outcome. onInstalled picks a focus mode and creates the still and focus-indicator views, which
 * onAddOverlay adds to the container. takePicture passes the requested size to the owner and
 * starts capture, whose bytes come back through onPictureTaken. The picture file persists across
 * captures and is deleted in onDispose unless acceptNewMediaFile was called.
 */
package com.obvavia.cameraextensions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obvavia.Application;
import com.obvavia.ObjectUtil;
import com.obvavia.barcode.camera.CameraManager;
import com.obvavia.drawing.BitmapUtil;
import com.obvavia.drawing.Image;
import com.obvavia.drawing.Size;
import com.obvavia.io.FileUtil;
import com.obvavia.longrange.ImageScalingInfo;
import com.obvavia.longrange.R;
import com.obvavia.ui.CameraView;
import com.obvavia.ui.UIUtil;

import java.io.File;

public class TakePhotoCameraExtension implements ICameraExtension {

    public interface OnNewPictureAvailableListener {
        void onNewPictureAvailable(File mediaFile, ExifInterface exif);

        void onGetNewPictureFailed();
    }

    @Override
    public void onInstalled(CameraView owner) {
        mOwner = owner;

        mStillView = new ImageView(owner.getContext());
        mIndicatorView = new IndicatorView(owner.getContext());

        // Continuous focus is preferred; one-shot is the fallback, and in that mode the
        // tap-to-focus indicator is shown. Without autofocus support, the owner's mode is left as
        // it is.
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
        releaseBitmapForPreview();
        // Any existing file that mMediaFile names is deleted unless it was accepted, including one
        // whose path came from setNewMediaFilePath without a capture.
        if (!mNewMediaFileAccepted && mMediaFile != null && mMediaFile.exists()) {
            mMediaFile.delete();
        }
    }

    @Override
    public void onInitMediaRecorder(MediaRecorder mediaRecorder) {

    }

    @Override
    public void onPictureTaken(byte[] bytes) {
        // listener gets the new picture only when the whole processing completed
        boolean succeeded = false;
        try {
            // The first capture creates a temp file. Later captures reuse the same File and delete
            // its old contents first, so each new picture replaces the previous one.
            if (mMediaFile == null) {
                mMediaFile = FileUtil.createTempFile();
            } else {
                mMediaFile.delete();
            }
            FileUtil.writeAllBytes(mMediaFile, bytes);
            // EXIF is read from the bytes as the camera wrote them, before any conversion. The
            // tags set below change this object, which goes to the listener and is returned by
            // getExif.
            mExif = new ExifInterface(mMediaFile.getAbsolutePath());

            Size imgSize = BitmapUtil.getImageSize(mMediaFile.getAbsolutePath());

            int w = imgSize.getWidth();
            int h = imgSize.getHeight();

            int rotation = mOwner.getPictureRotation();

            // Without a scaling info, w and h keep the source image size, and needProcSize stays
            // false.
            boolean needProcSize = false;
            //resize
            if (mPictureSize != null && !mPictureSize.isZero()) {
                needProcSize = true;
                ImageScalingInfo imgScalingInfo = mPictureSize;
                // For a 90 or 270 degree turn, a copy of the scaling info has its roles swapped so
                // the target is resolved against the unrotated source dimensions. Copying leaves
                // the caller's mPictureSize unchanged for the next capture.
                if (rotation == 90 || rotation == 270) {
                    imgScalingInfo = mPictureSize.copy();
                    imgScalingInfo.swapPortraitAndLandscape();
                    imgScalingInfo.swapWidthAndHeight();
                }

                Size dstSize = imgScalingInfo.resolve(imgSize.getWidth(), imgSize.getHeight());
                w = dstSize.getWidth();
                h = dstSize.getHeight();
            }

            // PNG output always goes through conversion. JPEG output is rewritten only when it
            // must be rotated or resized; otherwise the bytes written above are kept as they are.
            if (Bitmap.CompressFormat.PNG == mPictureFormat) {
                Image.convertToPngFile(mMediaFile.getAbsolutePath(), rotation, w, h);
            } else if (rotation != 0 || needProcSize) {
                Image.convertToJpgFile(mMediaFile.getAbsolutePath(), rotation, w, h);
            }

            // The size tags take the final w and h. Orientation is reported as normal because any
            // needed rotation has already been applied to the pixels by the conversion above.
            mExif.setAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION, Integer.toString(w));
            mExif.setAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION, Integer.toString(h));
            mExif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, Integer.toString(w));
            mExif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, Integer.toString(h));
            mExif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_NORMAL));

            // A failure anywhere up to and including loading the preview leaves succeeded false,
            // so the listener is told the capture failed.
            setPreviewImage(mMediaFile.getAbsolutePath());
            succeeded = true;

        } catch (OutOfMemoryError e) {
            UIUtil.showMessage(R.string.main_documentlibrary_error_imageoutofmemlimit);
            mStillView.setImageBitmap(null);
            releaseBitmapForPreview();
        } catch (Exception e) {
            e.printStackTrace();
            UIUtil.showError(e);
            mStillView.setImageBitmap(null);
            releaseBitmapForPreview();
        } finally {
            // finally makes the listener receive exactly one of its two callbacks per capture,
            // whichever path was taken.
            if (mOnNewPictureAvailableListener != null) {
                if (succeeded) {
                    mOnNewPictureAvailableListener.onNewPictureAvailable(mMediaFile, mExif);
                } else {
                    mOnNewPictureAvailableListener.onGetNewPictureFailed();
                }
            }
        }
    }

    @Override
    public void onPreviewDataProc(byte[] bytes, int imgWidth, int imgHeight, int cameraOrientationAdjust) {

    }

    @Override
    public void onAddOverlay(ViewGroup overlayContainer) {
        overlayContainer.addView(mStillView);
        overlayContainer.addView(mIndicatorView);
        mStillView.setVisibility(View.INVISIBLE);
        // The indicator is shown only in one-shot mode, because tapping it starts a one-shot
        // focus.
        if (mOwner.getAutoFocusMode() == CameraManager.AUTO_FOCUS_MODE_ONESHOT) {
            mIndicatorView.setVisibility(View.VISIBLE);
        } else {
            mIndicatorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResetOverlay() {
        // Hides the captured still to return to the live view. The indicator keeps the colour of
        // its last focus result, since it is not reset here.
        mStillView.setVisibility(View.INVISIBLE);
        if (mOwner.getAutoFocusMode() == CameraManager.AUTO_FOCUS_MODE_ONESHOT) {
            mIndicatorView.setVisibility(View.VISIBLE);
        } else {
            mIndicatorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onOverlayContainerSizeChanged(int w, int h) {
    }

    /**
     * A path set here is where the next onPictureTaken writes, after deleting any existing file.
     * onDispose deletes it unless acceptNewMediaFile was called.
     */
    public void setNewMediaFilePath(String mediaFilePath) {
        mMediaFile = (mediaFilePath != null) ? new File(mediaFilePath) : null;
    }

    public File getNewMediaFile() {
        return mMediaFile;
    }

    public ExifInterface getExif() {
        return mExif;
    }

    public void acceptNewMediaFile() {
        // The flag is never cleared, so after acceptance onDispose keeps whatever file mMediaFile
        // names at that time.
        mNewMediaFileAccepted = true;
    }

    public void setOnNewPictureAvailableListener(OnNewPictureAvailableListener onNewPictureAvailableListener) {
        mOnNewPictureAvailableListener = onNewPictureAvailableListener;
    }

    public void setPictureSize(ImageScalingInfo size) {
        mPictureSize = size;
    }

    public void takePicture() {
        // The owner gets the requested size before the capture starts.
        mOwner.setTakenPictureSize(mPictureSize);
        mOwner.takePicture();
    }

    public void setPictureFmt(Bitmap.CompressFormat format) {
        mPictureFormat = format;
    }

    /**
     * Draws a fixed 50x50 square centred in the view as a coloured 3-pixel frame between two
     * 1-pixel black outlines. It starts yellow, turns white while pressed, then green or red
     * depending on the focus result.
     */
    private class IndicatorView extends View {
        Paint _paint;
        int _focusIndicatorColor = Color.YELLOW;
        /**
         * A value of -1 means the position has not been computed yet. onDraw centres the square on
         * its first draw and keeps that spot; reset sets it back to -1.
         */
        float _focusIndicatorX = -1;
        float _focusIndicatorY = -1;
        final float _focusIndicatorW = 50;
        final float _focusIndicatorH = 50;

        public IndicatorView(Context context) {
            super(context);
            reset();
        }

        public void reset() {
            _paint = new Paint();
            _focusIndicatorColor = Color.YELLOW;
            _paint.setStyle(Paint.Style.STROKE);
            _focusIndicatorX = -1;
            _focusIndicatorY = -1;
            invalidate();
        }

        public void setFocusIndicatorColor(int color) {
            _focusIndicatorColor = color;
            invalidate();
        }

        @SuppressLint({"ClickableViewAccessibility", "NewApi"})
        @Override
        public boolean onTouchEvent(MotionEvent e) {
            int action = e.getAction();
            boolean handled = false;
            // A press only whitens the frame, and release starts the focus. Other actions, such as
            // move or cancel, go to the base View.
            if (action == MotionEvent.ACTION_DOWN) {
                setFocusIndicatorColor(Color.WHITE);
                handled = true;
            } else if (e.getAction() == MotionEvent.ACTION_UP) {
                mOwner.doOneShotFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        // Runs when the owner's one-shot focus completes, and recolours the frame
                        // by its outcome.
                        setFocusIndicatorColor(success ? Color.GREEN : Color.RED);
                    }
                });
                handled = true;
            }

            if (handled) {
                return true;
            } else {
                return super.onTouchEvent(e);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Centring waits until drawing because the view has no size at construction. For a
            // view 1080 wide, x = (1080 - 50) / 2 = 515.
            if (_focusIndicatorX < 0)
                _focusIndicatorX = (getWidth() - _focusIndicatorW) / 2f;

            if (_focusIndicatorY < 0)
                _focusIndicatorY = (getHeight() - _focusIndicatorH) / 2f;

            _paint.setColor(Color.BLACK);
            _paint.setStrokeWidth(1);
            canvas.drawRect(_focusIndicatorX,
                    _focusIndicatorY,
                    (_focusIndicatorX + _focusIndicatorW),
                    (_focusIndicatorY + _focusIndicatorH),
                    _paint);

            _paint.setColor(_focusIndicatorColor);
            _paint.setStrokeWidth(3);
            // The offsets nest the frames: black on the square's edge, the colour 3 pixels outside
            // it, and black again 4 pixels outside.
            canvas.drawRect(_focusIndicatorX - 3,
                    _focusIndicatorY - 3,
                    (_focusIndicatorX + _focusIndicatorW + 3),
                    (_focusIndicatorY + _focusIndicatorH + 3),
                    _paint);

            _paint.setColor(Color.BLACK);
            _paint.setStrokeWidth(1);
            canvas.drawRect(_focusIndicatorX - 3 - 1,
                    _focusIndicatorY - 3 - 1,
                    (_focusIndicatorX + _focusIndicatorW + 3 + 1),
                    (_focusIndicatorY + _focusIndicatorH + 3 + 1),
                    _paint);
        }
    }

    private File mMediaFile;
    private ExifInterface mExif;
    private boolean mNewMediaFileAccepted;
    private ImageScalingInfo mPictureSize;
    private Bitmap.CompressFormat mPictureFormat = Bitmap.CompressFormat.JPEG;

    private CameraView mOwner;

    private ImageView mStillView;
    private IndicatorView mIndicatorView;
    private OnNewPictureAvailableListener mOnNewPictureAvailableListener;
    private Bitmap mPhotoBitmapForPreview;

    private void releaseBitmapForPreview() {
        mPhotoBitmapForPreview = ObjectUtil.dispose(mPhotoBitmapForPreview);
    }

    /**
     * Clears the ImageView before releasing the old bitmap, then loads the file scaled to fit the
     * owner's size with its aspect ratio kept. A null path hides the still view instead.
     */
    private void setPreviewImage(final String imagePath) {

        Application.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (imagePath != null) {
                    mStillView.setVisibility(View.VISIBLE);
                    int ow = mOwner.getWidth();
                    int oh = mOwner.getHeight();

                    mStillView.setImageBitmap(null);
                    releaseBitmapForPreview();

                    mPhotoBitmapForPreview = BitmapUtil.getScaledBitmapWithOriginalAspectRatio(imagePath, ow, oh);
                    mStillView.setImageBitmap(mPhotoBitmapForPreview);

                } else {
                    mStillView.setVisibility(View.GONE);
                }
            }
        }, false);

    }
}
