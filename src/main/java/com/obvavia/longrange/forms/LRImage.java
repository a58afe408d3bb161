/*
 * Shows a picture or video-thumbnail form element whose paths and settings come from a native
 * model reached through peer(), and opens a PictureEditor when the element is tapped or asked to.
 * ImageViewContainer measures and places the single ImageView from the original image size, the
 * auto-scaling mode and the alignments, and routes touches into handleTouchEvent. visualise
 * rebuilds the annotation editor state and then reloads the bitmap. Saved edits come back through
 * Internal.onCompleted, which writes the new media and thumbnail paths into the model.
 * finaliseEditing writes pending annotation strokes back as files.
 */
package com.obvavia.longrange.forms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.obvavia.AppResourceManager;
import com.obvavia.Application;
import com.obvavia.BitUtil;
import com.obvavia.Log;
import com.obvavia.StringUtil;
import com.obvavia.drawing.BitmapUtil;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.drawing.Size;
import com.obvavia.drawing.VerticalAlignment;
import com.obvavia.io.FileUtil;
import com.obvavia.io.PathUtil;
import com.obvavia.longrange.ImageScalingInfo;
import com.obvavia.longrange.R;
import com.obvavia.media.ImageFile;
import com.obvavia.ui.UIUtil;
import com.obvavia.ui.ViewHandlingTouchEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The inner view is an ImageViewContainer set in the constructor, and view() casts getInnerView()
 * back to it, so that view must not be replaced. mCurrentlyDisplayedBitmap is recycled whenever a
 * new bitmap is shown or the element is disposed.
 */
public class LRImage extends LRElement {
    /**
     * A plain subclass of the platform ImageView with no extra behaviour; ImageViewContainer holds
     * one instance of it.
     */
    private class ImageView extends android.widget.ImageView {

        public ImageView(Context context) {
            super(context);
        }

    }

    /**
     * Bit index within mFlags. When set, the next visualiseFeatures call reloads the annotation
     * drawing from the model into the annotation editor.
     */
    private static final int BIT_ANNOTATION_MODIFIED = 0;

    /**
     * Receives the result of the PictureEditor opened by showEditor, because mInternal is
     * registered as its completion listener.
     */
    private class Internal implements FileEditor.OnCompletedListener {

        @Override
        public void onCompleted(FileEditor editor, boolean saved) {
            // The displayed bitmap is reloaded only if the file was saved or the external
            // annotation editor holds changes, so a cancelled, unchanged edit does not reload the
            // image.
            boolean imageChanged = false;

            if (saved) {
                // mExif must be taken before setMediaPathInModel, because that method writes mExif
                // into the saved file before it stores the path.
                mExif = mPictureEditor.getExif();

                final String filepath = editor.getFilePath();

                setMediaPathInModel(filepath);
                // The thumbnail is built from the newly saved file. For pictures this also depends
                // on mNewImageInfo, which showEditor loads only when the editor is interactive.
                createThumbnail(filepath);

                imageChanged = true;
            }

            if (externalAnnotationEditorEnabled() && mImgAnnotationEditor.isModified()) {
                imageChanged = true;
            }

            if (imageChanged) {
                // Update the displayed image.
                updateDisplayedImage();
            }

            // Clears the reference so that dispose no longer tries to dismiss an editor that has
            // already finished.
            mPictureEditor = null;
        }

    }

    /**
     * Hosts the ImageView and, in in-place annotation mode, the annotation editor as a second
     * child. Both are laid out over the same rectangle.
     */
    private class ImageViewContainer extends ViewGroup implements ViewHandlingTouchEvent {
        private final ImageView mImageView;

        public ImageViewContainer(Context context) {
            super(context);

            mImageView = new ImageView(context);
            mImageView.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
            addView(mImageView);
        }

        public ImageView getImageView() {
            return mImageView;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // When interaction is disabled the event is still reported as consumed, so it is not
            // passed on to views underneath.
            if (getInteractionEnabled()) {
                final TouchEventInfo ei = new TouchEventInfo(this, event);
                passTouchEvent(ei, true);
                return ei.isConsumed();
            } else {
                return true;
            }
        }

        @Override
        public void passTouchEvent(TouchEventInfo ei, boolean recurse) {
            handleTouchEvent(ei, recurse);
        }

        /**
         * Returns the pixel size for the ImageView. Any mode not listed keeps the native size.
         * When parentH is 2048 or more, the height ratio is fixed at 1 and SCALE_TO_FILL keeps the
         * native height.
         */
        private Size calcScaledSize(int parentW, int parentH, int nativeW, int nativeH) {

            final Size result = new Size(nativeW, nativeH);

            switch (mAutoScalingMode) {

                case ImageAutoScalingMode.SCALE_TO_FILL: // parent size:
                    result.setWidth(parentW);

                    if (parentH < 2048)
                        result.setHeight(parentH);

                    break;

                // Uses the smaller ratio so the whole image fits. With parent 400x300 and native
                // 800x400, wRatio is 0.5 and hRatio is 0.75, so the result is 400x200.
                case ImageAutoScalingMode.SCALE_MAINTAINASPECT_FIT: // fit within parent:
                {
                    final double wRatio = (double) parentW / (double) nativeW;

                    final double hRatio = parentH < 2048 ? (double) parentH / (double) nativeH : 1.;

                    if (wRatio == hRatio) {
                        result.setWidth((int) (nativeW * wRatio));
                        result.setHeight((int) (nativeH * hRatio));
                    } else if (wRatio > hRatio) {
                        result.setWidth((int) (nativeW * hRatio));
                        result.setHeight((int) (nativeH * hRatio));
                    } else if (wRatio < hRatio) {
                        result.setWidth((int) (nativeW * wRatio));
                        result.setHeight((int) (nativeH * wRatio));
                    }
                }
                break;

                // Uses the larger ratio so the image covers the parent. With the same 400x300
                // parent and 800x400 native size, hRatio of 0.75 is chosen, giving 600x300, which
                // overflows the width.
                case ImageAutoScalingMode.SCALE_MAINTAINASPECT_FILL: // "increase" mode
                {
                    final double wRatio = (double) parentW / (double) nativeW;
                    final double hRatio = parentH < 2048 ? (double) parentH / (double) nativeH : 1.;

                    if (wRatio == hRatio) {
                        result.setWidth((int) (nativeW * wRatio));
                        result.setHeight((int) (nativeH * hRatio));
                    } else if (wRatio > hRatio) {
                        result.setWidth((int) (nativeW * wRatio));
                        result.setHeight((int) (nativeH * wRatio));
                    } else if (wRatio < hRatio) {
                        result.setWidth((int) (nativeW * hRatio));
                        result.setHeight((int) (nativeH * hRatio));
                    }
                }
                break;

                // When the model has no scaling info, or it is zero, the native size from the
                // start of the method is returned unchanged.
                case ImageAutoScalingMode.NOSCALING: // scaling info from the model
                {
                    final ImageScalingInfo sizingInfo = getImageScalingInfoInModel();

                    if (sizingInfo != null && !sizingInfo.isZero())
                        return sizingInfo.resolve(nativeW, nativeH);
                }
            }

            return result;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            final int parentW = MeasureSpec.getSize(widthMeasureSpec);
            final int parentWMode = MeasureSpec.getMode(widthMeasureSpec);
            final int parentH = MeasureSpec.getSize(heightMeasureSpec);
            final int parentHMode = MeasureSpec.getMode(heightMeasureSpec);

            int nativeW = 0;
            int nativeH = 0;

            // The stored original size is treated as dp and converted to pixels. A negative
            // dimension zeroes both values, so the scaling ratios divide by zero and give infinity
            // or NaN rather than throwing.
            if (mOriginalImageSize != null) {
                nativeW = mOriginalImageSize.getWidth();
                nativeH = mOriginalImageSize.getHeight();

                if (nativeW < 0 || nativeH < 0) {
                    nativeW = 0;
                    nativeH = 0;
                }

                nativeW = (int) Application.convertDpToPixel(nativeW);
                nativeH = (int) Application.convertDpToPixel(nativeH);
            }

            final Size s = calcScaledSize(parentW, parentH, nativeW, nativeH);

            final int w = s.getWidth();
            final int h = s.getHeight();

            // The image view always gets exactly the scaled size, even when the container ends up
            // smaller and clips it.
            mImageView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

            final int containerW;
            final int containerH;

            // The container follows the parent spec. EXACTLY takes the parent size, AT_MOST takes
            // the smaller of parent and image (parent 500 and image 300 give 300), and UNSPECIFIED
            // takes the image size.
            switch (parentWMode) {
                case MeasureSpec.EXACTLY:
                    containerW = parentW;
                    break;

                case MeasureSpec.AT_MOST:
                    containerW = Math.min(parentW, w);
                    break;

                case MeasureSpec.UNSPECIFIED:
                default:
                    containerW = w;
                    break;
            }

            switch (parentHMode) {
                case MeasureSpec.EXACTLY:
                    containerH = parentH;
                    break;

                case MeasureSpec.AT_MOST:
                    containerH = Math.min(parentH, h);
                    break;

                case MeasureSpec.UNSPECIFIED:
                default:
                    containerH = h;
                    break;
            }

            setMeasuredDimension(containerW, containerH);
        }

        /**
         * Places the image inside the container according to the alignment. For example, with a
         * 500-pixel container and a 300-pixel image, CENTER gives l=100 and any other non-LEFT
         * value gives l=200. If the image is larger than the container, the offset becomes
         * negative.
         */
        @Override
        protected void onLayout(boolean changed, int parentL, int parentT, int parentR, int parentB) {
            int l, t;

            final int w = parentR - parentL;
            final int h = parentB - parentT;

            final int imgW = mImageView.getMeasuredWidth();
            final int imgH = mImageView.getMeasuredHeight();

            // Alignment is not applied when scaling to the parent size.
            if (mAutoScalingMode != ImageAutoScalingMode.SCALE_TO_FILL)
            {
                // Horizontal alignment:
                if (mHorizontalAlignment != HorizontalAlignment.LEFT) {
                    l = w - imgW;
                    if (mHorizontalAlignment == HorizontalAlignment.CENTER)
                        l /= 2;
                } else
                    l = 0;

                // Vertical alignment:
                if (mVerticalAlignment != VerticalAlignment.TOP) {
                    t = h - imgH;
                    if (mVerticalAlignment == VerticalAlignment.MIDDLE)
                        t /= 2;
                } else
                    t = 0;
            } else {
                l = 0;
                t = 0;
            }

            mImageView.layout(l, t, l + imgW, t + imgH);

            // The in-place editor covers exactly the image rectangle, so strokes line up with
            // pixels. The popup menu is moved again because its anchor may have moved.
            if (inplaceAnnotationEditorEnabled()) // editor location should be the same as image location
            {
                mImgAnnotationEditor.layout(l, t, l + imgW, t + imgH);
                if (mPopoverEditMenu != null)
                    mPopoverEditMenu.redisplay();
            }
        }
    }

    /**
     * A vertical popup list of buttons. Each button's tag is its index in the order addButton was
     * called, and the dismiss listener receives that index.
     */
    public class PopoverActionSheet {

        private int _lastButtonIndex = -1;
        private View _anchorView;
        /**
         * Built from the outer LRImage's context, not the constructor argument, so the layout
         * already exists before the constructor body runs.
         */
        private LinearLayout _content = new LinearLayout(LRImage.this.getContext());
        private OnPopoverActionSheetDismissListener _onDismissListener;
        private PopupWindow _popWin;
        private Context _context;
        private View.OnClickListener _buttonClickListener;

        public PopoverActionSheet(Context context) {
            // 1 is LinearLayout.VERTICAL, so the buttons stack top to bottom.
            _content.setOrientation(1);
            _content.setBackgroundColor(Color.LTGRAY);

            _popWin = new PopupWindow(_content);
            _popWin.setOutsideTouchable(true);
            _popWin.setFocusable(true);
            // The empty BitmapDrawable gives the popup a background, which outside touches need in
            // order to dismiss it on older platform versions.
            _popWin.setBackgroundDrawable(new BitmapDrawable(context.getResources()));

            _popWin.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    // Reports -1 on every dismissal. A button click therefore reaches the listener
                    // twice: first with the button index, then with -1 from this dismissal.
                    _onDismissListener.onDismissWithButtonIndex(-1);
                }
            });

            _buttonClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    if (_onDismissListener != null) {
                        // The tag was set as an Integer in addButton. Unboxing it here gives the
                        // button's index.
                        _onDismissListener.onDismissWithButtonIndex((Integer) v.getTag());
                        _popWin.dismiss();
                    }
                }
            };

            _context = context;
        }

        public void setOnDismissListener(OnPopoverActionSheetDismissListener onDismissListener) {
            _onDismissListener = onDismissListener;
        }

        public void addButton(int buttonTitleStrId) {
            final Button button = new Button(_context);
            button.setText(AppResourceManager.getString(buttonTitleStrId));
            button.setOnClickListener(_buttonClickListener);

            // Pre-increment, so the first button gets tag 0 and the tags continue 1, 2 and so on
            // in the order the buttons are added.
            button.setTag(++_lastButtonIndex);
            _content.addView(button);
        }

        public void showFromAnchorView(View anchorView) {
            if (anchorView != null) {
                // Passing 0 for both specs means UNSPECIFIED, so the content reports its natural
                // size, which then sizes the popup.
                _content.measure(0, 0);
                _anchorView = anchorView;
                _popWin.setWidth(_content.getMeasuredWidth());
                _popWin.setHeight(_content.getMeasuredHeight());

                _popWin.showAsDropDown(anchorView);
            }
        }

        public void redisplay() {
            // Moves the open popup to follow the anchor stored by showFromAnchorView. It is called
            // from onLayout after the image is placed again.
            _popWin.update(_anchorView, _popWin.getWidth(), _popWin.getHeight());
        }

    }

    public interface OnPopoverActionSheetDismissListener {
        void onDismissWithButtonIndex(int index);
    }

    /**
     * FULLSIZE and THUMBNAIL are values for mDisplayMode. PICTURE and VIDEO are values for
     * mMediaType, so FULLSIZE and VIDEO share the number 1 without conflict.
     */
    private static final int FULLSIZE = 1;

    private static final int PICTURE = 0;

    private static final int THUMBNAIL = 2;

    private static final int VIDEO = 1;

    private String mBlankResource;

    private Bitmap mCurrentlyDisplayedBitmap;

    private ExifInterface mExif;

    /**
     * Bit set used with BitUtil; only BIT_ANNOTATION_MODIFIED is used.
     */
    private int mFlags;

    private final Internal mInternal;

    private int mMediaType;

    /**
     * Loaded from the model only when an interactive editor is opened. createThumbnail and
     * finaliseEditing read it for the thumbnail settings and the output format, and use PNG when
     * it is null.
     */
    private NewImageInfo mNewImageInfo;

    private PictureEditor mPictureEditor;

    private int mAutoScalingMode = ImageAutoScalingMode.SCALE_MAINTAINASPECT_FIT;

    private VerticalAlignment mVerticalAlignment = VerticalAlignment.TOP;

    private HorizontalAlignment mHorizontalAlignment = HorizontalAlignment.LEFT;

    // 0 = initial, 1 = download in progress, 2 = complete
    private int mRetrieveFullSizeOnDemandState;

    /**
     * Native size of the source image, set by updateDisplayedImage. onMeasure treats it as dp, and
     * finaliseEditing uses it to size the annotation bitmap when there is no file to merge into.
     */
    private Size mOriginalImageSize = new Size(0, 0);

    /**
     * Annotation feature word read from the model, where 0 means annotations are off.
     * NVImageAnnotationFeature decodes the in-place flag, merge flag, stroke settings and image
     * path from it.
     */
    private long mImgAnnotationFeature = 0;

    private ImageAnnotationEditor mImgAnnotationEditor = null;

    /**
     * Starts as FULLSIZE in the constructor. Only THUMBNAIL changes which file
     * updateDisplayedImage loads first.
     */
    private int mDisplayMode; // fullsize or thumbnail?

    private ViewHandlingTouchEvent.TouchSlopMonitor mTouchSlopMonitor;
    /**
     * Non-null only while the in-place context menu is showing. The menu's dismiss handler sets it
     * back to null.
     */
    PopoverActionSheet mPopoverEditMenu;

    LRImage() {
        mInternal = new Internal();

        // Add a view of our own which we'll use to handle touch
        // events.
        setInnerView(new ImageViewContainer(getContext()));

        // Without a display-mode update from the model, the full media file is shown rather than
        // the thumbnail.
        mDisplayMode = FULLSIZE;
    }

    @Override
    protected void setPropertyDisabled(boolean mDisabled) {
        super.setPropertyDisabled(mDisabled);

        // The in-place annotation editor is a sibling of the image view, so it has to be hidden on
        // its own when the element is disabled.
        if (mImgAnnotationEditor != null) {
            if (mDisabled)
                mImgAnnotationEditor.setVisibility(View.GONE);
            else
                mImgAnnotationEditor.setVisibility(View.VISIBLE);
        }
    }

    private ImageViewContainer view() {
        return (ImageViewContainer) getInnerView();
    }

    private ImageView imageview() {
        return view().getImageView();
    }

    /**
     * Looks for a picture path in this order: the thumbnail in thumbnail mode, then the media
     * path, then the model's resource name, then mBlankResource. The last two are resolved under
     * getResourceFolder(). If none is found, a null bitmap is shown.
     */
    private void updateDisplayedImage() {
        final DisplayMetrics displayMetrics = Application.getMainActivity().getResources()
                .getDisplayMetrics();

        Bitmap bitmap = null;

        switch (mMediaType) {
            case PICTURE: {
                String imageFile = null;

                if (mDisplayMode == THUMBNAIL) {
                    // Use the thumbnail image.

                    imageFile = _getThumbnailImage(peer());

                    if (StringUtil.isNullOrEmpty(imageFile, true))
                        imageFile = _getMedia(peer());
                } else {
                    imageFile = _getMedia(peer());
                }

                if (StringUtil.isNullOrEmpty(imageFile, true)) {
                    final String imageResource = _getResourceName(peer());

                    if (!StringUtil.isNullOrEmpty(imageResource, true)) {
                        imageFile = PathUtil.combinePath(getResourceFolder(), imageResource);
                    }
                }

                if (StringUtil.isNullOrEmpty(imageFile, true)) {
                    if (!StringUtil.isNullOrEmpty(mBlankResource, true))
                        imageFile = PathUtil.combinePath(getResourceFolder(), mBlankResource);
                }

                if (!StringUtil.isNullOrEmpty(imageFile, true)) {
                    // Get the image in native resolution
                    bitmap = BitmapUtil.getScaledBitmapWithOriginalAspectRatio(imageFile, -1, -1,
                            false); // native is too large to load
                    if (bitmap == null)
                        bitmap = BitmapUtil.getScaledBitmapWithOriginalAspectRatio(imageFile,
                                displayMetrics.widthPixels, displayMetrics.heightPixels);
                    if (bitmap != null) {
                        // Only the external annotation mode draws strokes into the bitmap. The
                        // in-place editor draws them itself as a child view on top of the image.
                        if (externalAnnotationEditorEnabled())
                            bitmap = mImgAnnotationEditor.mergeAnnotationOnImage(bitmap);
                    }
                    // Read from the file rather than from the bitmap, so the layout size stays
                    // that of the source image even when the screen-scaled fallback was used.
                    mOriginalImageSize = BitmapUtil.getImageSize(imageFile);
                }
            }
            break;

            case VIDEO: {
                final String videoFile = _getMedia(peer());

                // The video preview is a micro-kind frame thumbnail. If that fails, the blank
                // resource is used. The size comes from the bitmap actually shown, unlike the
                // picture branch.
                if (videoFile != null)
                    bitmap = ThumbnailUtils.createVideoThumbnail(videoFile,
                            MediaStore.Images.Thumbnails.MICRO_KIND);

                if (bitmap == null && !StringUtil.isNullOrEmpty(mBlankResource, true))
                    bitmap = BitmapUtil.getScaledBitmapWithOriginalAspectRatio(
                            PathUtil.combinePath(getResourceFolder(), mBlankResource),
                            displayMetrics.widthPixels, displayMetrics.heightPixels);
                if (bitmap != null)
                    mOriginalImageSize.setTo(bitmap.getWidth(), bitmap.getHeight());
            }
        }

        showBitmap(bitmap);
    }

    @SuppressLint("NewApi")
    private void showBitmap(Bitmap bitmap) {
        // The previous bitmap is recycled before it is replaced, so any other holder of it, such
        // as an editor it was handed to, must not draw it afterwards.
        if (mCurrentlyDisplayedBitmap != null)
            mCurrentlyDisplayedBitmap.recycle();

        mCurrentlyDisplayedBitmap = bitmap;
        imageview().setImageBitmap(bitmap);

        // Images wider or taller than 4096 pixels switch the image view and the container to
        // software layers on Honeycomb and later.
        if ((mOriginalImageSize.getWidth() > 4096
                || mOriginalImageSize.getHeight() > 4096)
                && Application.getOSVersion() >= Build.VERSION_CODES.HONEYCOMB)
            imageview().setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        if ((mOriginalImageSize.getWidth() > 4096
                || mOriginalImageSize.getHeight() > 4096)
                && Application.getOSVersion() >= Build.VERSION_CODES.HONEYCOMB)
            getInnerView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private boolean getAllowModify() {
        // Without a peer (0) both permissions read as false, so taps open nothing.
        return peer() != 0 ? _getAllowModify(peer()) : false;
    }

    private boolean getAllowDisplayFullSize() {
        return peer() != 0 ? _getAllowDisplayFullSize(peer()) : false;
    }

    private void getNewImageInfoInModel() {
        final ByteBuffer bytebuff = _getNewImageInfo(peer());
        mNewImageInfo = bytebuff != null ? NewImageInfo.fromByteBuffer(bytebuff) : null;
    }

    private ImageScalingInfo getImageScalingInfoInModel() {
        final ByteBuffer bytebuff = _getImageScalingInfo(peer());
        return bytebuff != null ? ImageScalingInfo.fromByteBuffer(bytebuff) : null;
    }

    private void releaseBitmap() {
        if (mCurrentlyDisplayedBitmap != null) {
            imageview().setImageBitmap(null);
            mCurrentlyDisplayedBitmap.recycle();
            mCurrentlyDisplayedBitmap = null;
        }
    }

    /**
     * Opens the picture or video editor. If no media file is present yet and the model asks for
     * on-demand download, it instead starts the download, sets the state to 1 and returns.
     * visualise later opens the editor once the media path appears.
     */
    private void showEditor(boolean isInteractive) {
        final PictureEditor editor = new PictureEditor();
        editor.setOnCompletedListener(mInternal);
        // Each save produces a new file. Internal.onCompleted then stores the new path and creates
        // a thumbnail from it.
        editor.setAlwaysCreateNewFileAfterEdit(true);

        final boolean needToDownloadFullSize = StringUtil.isNullOrEmpty(_getMedia(peer()), true)
                && mRetrieveFullSizeOnDemandState == 0
                && _shouldDownloadMediaOnDemand(peer());

        if (needToDownloadFullSize) {
            // We need to download the full size image first.
            mRetrieveFullSizeOnDemandState = 1;
            _downloadFullSizeMedia(peer());
        } else {
            // Set to 2 on every opening that does not start a download, so the download path is
            // tried at most once until visualise resets the state to 0.
            mRetrieveFullSizeOnDemandState = 2;
            if (isInteractive) {
                // Only interactive editing needs the new-image settings, so mNewImageInfo stays as
                // it was for view-only openings.
                getNewImageInfoInModel();

                editor.setEditable(true);
                editor.setNewImageInfo(mNewImageInfo);
            } else
                editor.setEditable(false);

            switch (mMediaType) {
                case PICTURE:
                    editor.setDisplayedImage(mCurrentlyDisplayedBitmap);
                    editor.setFilePath(_getMedia(peer()));
                    if (externalAnnotationEditorEnabled())
                        editor.setImageAnnotationEditor(mImgAnnotationEditor);
                    editor.setMediaType(PictureEditor.MediaType.PICTURE);
                    break;

                case VIDEO:
                    editor.setMediaType(PictureEditor.MediaType.VIDEO);
                    editor.setDisplayedImage(mCurrentlyDisplayedBitmap);
                    editor.setFilePath(_getMedia(peer()));
                    break;
            }

            editor.show(getContext());
            mPictureEditor = editor;
        }
    }

    /**
     * With an editor present and a non-zero feature word, exactly one of this method and
     * externalAnnotationEditorEnabled returns true. Otherwise both return false.
     */
    private boolean inplaceAnnotationEditorEnabled() {
        return mImgAnnotationEditor != null && mImgAnnotationFeature != 0
                && NVImageAnnotationFeature.getInplaceEdit(mImgAnnotationFeature);
    }

    private boolean externalAnnotationEditorEnabled() {
        return mImgAnnotationEditor != null && mImgAnnotationFeature != 0
                && !NVImageAnnotationFeature.getInplaceEdit(mImgAnnotationFeature);
    }

    @Override
    protected void handleTouchEvent(ViewHandlingTouchEvent.TouchEventInfo ei, boolean direct) {
        // If the event has already been handled, don't process it.
        if (ei.isHandled() || !view().isEnabled())
            return;

        // Determine whether we should handle the event.
        boolean handleOurselves = false;

        // Initially, see if the action was a click, and the image
        // allows displaying a bigger image on tap.
        if (ei.isActionDown())
            mTouchSlopMonitor = ei.getTouchSlopMonitorIfActionDown();
        else if (ei.isActionUp())
            handleOurselves = isClick(ei, mTouchSlopMonitor);

        boolean openEditor = false;

        if (handleOurselves) {
            // Marking the event handled before calling super lets the base handler see that it was
            // taken. The editor opens only after super returns.
            openEditor = getAllowDisplayFullSize() || getAllowModify(); // Should we display a bigger image or enable editing?

            if (openEditor)
                ei.setHandled();
        }

        super.handleTouchEvent(ei, direct);

        if (openEditor)
            showEditor(getAllowModify());
    }

    /**
     * Builds a thumbnail for a newly saved file and stores its path in the model, replacing and
     * deleting the old thumbnail file.
     */
    private void createThumbnail(String imageFile) {
        Bitmap thumbnail = null;
        switch (mMediaType) {
            case PICTURE: {
                // Pictures get a thumbnail only when the new-image settings ask for one. The first
                // decode reads only the bounds, which the thumbnail scaling resolves into a target
                // size. A zero or negative dimension means no thumbnail is made.
                if (mNewImageInfo != null && imageFile != null && mNewImageInfo.getCreateThumbnail()) {

                    final BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imageFile, o);
                    final Size s = mNewImageInfo.getThumbnailScaling().resolve(o.outWidth,
                            o.outHeight);
                    if (s.getWidth() > 0 && s.getHeight() > 0)
                        thumbnail = BitmapUtil.getScaledBitmap(imageFile, s.getWidth(), s.getHeight());
                }
            }
            break;

            case VIDEO:
                // Create the thumbnail from a copy of the file in external storage.
                if (imageFile != null) {
                    File copyOfImageFile = null;
                    try {
                        // The frame is taken from a temporary copy in external storage. The
                        // finally block deletes that copy whether or not thumbnail creation
                        // succeeds.
                        copyOfImageFile = FileUtil.createCopyOfFileInExternalStorage(imageFile);
                        try {
                            thumbnail = ThumbnailUtils.createVideoThumbnail(
                                    copyOfImageFile.getAbsolutePath(),
                                    MediaStore.Images.Thumbnails.MICRO_KIND);
                        } finally {
                            copyOfImageFile.delete();
                        }
                    } catch (IOException e) {
                        // A failed copy is shown to the user, and thumbnail stays null, so the
                        // model's thumbnail is left untouched.
                        UIUtil.showError(e);
                    }
                    break;
                }
        }

        if (thumbnail != null) {
            File tmpfile = null;

            try {
                // The old thumbnail file is deleted before the new one is written, so if writing
                // fails the model path is cleared rather than left pointing at a deleted file.
                final String oldtfile = _getThumbnailImage(peer());
                if (!StringUtil.isNullOrEmpty(oldtfile, true)) {
                    final File f = new File(oldtfile);
                    f.delete();
                }

                tmpfile = FileUtil.createTempFile();

                final FileOutputStream os = new FileOutputStream(tmpfile);

                Bitmap.CompressFormat fmt = Bitmap.CompressFormat.PNG;

                if (mNewImageInfo != null)
                    fmt = mNewImageInfo.getImageFormat();

                try {
                    // The bitmap is saved at quality 100 in the configured format, PNG by default,
                    // and then recycled because only the file is kept.
                    BitmapUtil.saveBitmapToFile(thumbnail, tmpfile, 100, fmt);
                    thumbnail.recycle();
                } finally {
                    os.close();
                }

                setThumbnailImageInModel(tmpfile.getAbsolutePath());
            } catch (Exception e) {
                // Any failure while writing is logged, the partial temp file is removed, and the
                // model's thumbnail is cleared.
                Log.log("Image-CreateThumbnail", //$NON-NLS-1$
                        "Failed to create thumbnail file: " + e.getLocalizedMessage()); //$NON-NLS-1$
                if (tmpfile != null)
                    tmpfile.delete();
                setThumbnailImageInModel(null);
            }
        }
    }

    @Override
    protected void setPropertyVerticalAlignment(VerticalAlignment verticalAlignment) {
        mVerticalAlignment = verticalAlignment;
    }

    @Override
    protected void setPropertyHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        mHorizontalAlignment = horizontalAlignment;
    }

    @Override
    protected void dispose() {
        // Dismisses an editor that is still open, then frees the displayed bitmap and the
        // annotation editor.
        if (mPictureEditor != null)
            mPictureEditor.dismiss();

        releaseBitmap();

        if (mImgAnnotationEditor != null)
            mImgAnnotationEditor.dispose();
    }

    protected final void NI_updatePropertyImageResource(String resource) {
        // Ignored.
    }

    protected final void NI_updatePropertyMedia(String path) {
        // Ignored; the media path is set by the editors after saving.
    }

    protected final void NI_updatePropertyThumbnail(String path) {
        // Ignored; the thumbnail is set when a thumbnail copy is created.
    }

    /**
     * The model reports a new annotation image here. The flag makes the next visualiseFeatures
     * reload it into the editor.
     */
    protected final void NI_updatePropertyAnnotationImage() {
        mFlags = BitUtil.set(true, mFlags, BIT_ANNOTATION_MODIFIED);
    }

    protected final void NI_updatePropertyDisplayMode(int mode) {
        mDisplayMode = mode;
    }

    protected final void NI_updatePropertyMediaType(int type) {
        mMediaType = type;

        // Switching to video drops the picture bitmap at once. updateDisplayedImage later loads
        // the video frame in its place.
        if (mMediaType == VIDEO)
            releaseBitmap();
    }

    protected final void NI_updatePropertyAutoScalingMode(int mode) {
        mAutoScalingMode = mode;
    }

    protected final void NI_updatePropertyBlankImageResource(String value) {
        mBlankResource = value;
    }

    protected final void NI_updatePropertyShowEditor(boolean newState) {
        // A true value opens the editor as editable, without checking getAllowModify. A false
        // value does nothing and does not close an open editor.
        if (newState)
            showEditor(true);
    }

    protected final void NI_clearAnnotations() {
        if (mImgAnnotationEditor != null)
            mImgAnnotationEditor.clearStroke();
    }

    /**
     * Runs in this order: base visualisation, then the annotation editor setup, because
     * updateDisplayedImage checks externalAnnotationEditorEnabled when merging strokes, then the
     * image reload, then the resumption of a pending download.
     */
    @Override
    protected void visualise() {
        super.visualise();

        visualiseFeatures();

        updateDisplayedImage();

        // State 1 means showEditor started a download. If the media path is now set, the editor
        // opens. If not, the state goes back to 0 so the next tap can request the download again.
        if (mRetrieveFullSizeOnDemandState == 1) {
            if (!StringUtil.isNullOrEmpty(_getMedia(peer()), true)) {
                mRetrieveFullSizeOnDemandState = 2;
                showEditor(getAllowModify());
            } else
                mRetrieveFullSizeOnDemandState = 0;
        }
    }

    private void setMediaPathInModel(String fileName) {
        // The stored EXIF data is written into the file before the model is told its path. A null
        // mExif is passed through to SaveExif as it is.
        ImageFile.SaveExif(fileName, mExif);

        _setMedia(peer(), fileName);
    }

    private void setThumbnailImageInModel(String fileName) {
        _setThumbnailImage(peer(), fileName);
    }

    /**
     * Writes pending annotation strokes to files. It acts only for pictures with annotations
     * enabled and a modified editor, and clears the modified state at the end.
     */
    @Override
    protected void finaliseEditing() {
        if (mMediaType == PICTURE && mImgAnnotationFeature != 0
                && mImgAnnotationEditor != null && mImgAnnotationEditor.isModified()) {
            String filePath = _getMedia(peer());
            String tfile = _getThumbnailImage(peer());

            // The target file falls back from the media path to the thumbnail, then to the
            // resource, then to the blank image. For the last two, tfile is set to the same path,
            // so both merges write into that one source.
            if (StringUtil.isNullOrEmpty(filePath, true)) {
                filePath = tfile;
            }

            if (StringUtil.isNullOrEmpty(filePath, true)) {
                final String imageResource = _getResourceName(peer());
                if (!StringUtil.isNullOrEmpty(imageResource, true)) {
                    filePath = PathUtil.combinePath(getResourceFolder(), imageResource);
                    tfile = filePath;
                }
            }

            if (StringUtil.isNullOrEmpty(filePath, true)) {
                if (!StringUtil.isNullOrEmpty(mBlankResource, true)) {
                    filePath = PathUtil.combinePath(getResourceFolder(), mBlankResource);
                    tfile = filePath;
                }
            }

            // In merge mode, strokes are burned into a new media file and a new thumbnail file.
            // Otherwise they are saved as a separate annotation image of the same pixel size as
            // the media.
            if (NVImageAnnotationFeature.getMergeWithImage(mImgAnnotationFeature)) // merge annotation back onto image file
            {
                if (!mImgAnnotationEditor.isEmpty()) {
                    Bitmap.CompressFormat fmt = Bitmap.CompressFormat.PNG;
                    if (mNewImageInfo != null)
                        fmt = mNewImageInfo.getImageFormat();

                    if(!StringUtil.isNullOrEmpty(filePath, true))
                    {
                        setMediaPathInModel(mImgAnnotationEditor.mergeAnnotationOnImage(filePath, fmt));
                    }
                    else {
                        // With no file to merge into, the strokes alone are rendered at the
                        // original image size and saved as the media itself. With a zero-area
                        // size, nothing is written.
                        try {
                            if (mOriginalImageSize != null
                                    && !mOriginalImageSize.hasZeroArea()) {
                                Bitmap annotaionbmp = mImgAnnotationEditor.getAnnotationImageWithSize(
                                        mOriginalImageSize.getWidth(),
                                        mOriginalImageSize.getHeight());
                                File tmpfile = FileUtil.createTempFile();
                                BitmapUtil.saveBitmapToFile(annotaionbmp, tmpfile, 100, fmt);
                                annotaionbmp.recycle();
                                setMediaPathInModel(tmpfile.getPath());
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if(!StringUtil.isNullOrEmpty(tfile, true))
                    {
                        setThumbnailImageInModel(mImgAnnotationEditor.mergeAnnotationOnImage(tfile, fmt));
                    }

                    // The strokes are now part of the image files, so they are cleared to avoid
                    // drawing them twice over the merged image.
                    mImgAnnotationEditor.clearStroke();
                }
            } else // merge annotation back onto as annotation drawing file
            {
                // An empty editor clears the model's annotation image. A non-empty one is saved
                // only when a source file exists whose size can be read.
                if (mImgAnnotationEditor.isEmpty())
                    _setAnnotationFeatureImage(peer(), null);
                else if(!StringUtil.isNullOrEmpty(filePath, true))
                {
                    Size originSize = BitmapUtil.getImageSize(filePath);
                    if (!originSize.hasZeroArea()) {
                        Bitmap annotaionbmp = mImgAnnotationEditor.getAnnotationImageWithSize(
                                originSize.getWidth(),
                                originSize.getHeight());
                        try {
                            File tmpfile = FileUtil.createTempFile();
                            BitmapUtil.saveBitmapToFile(annotaionbmp, tmpfile, 100, Bitmap.CompressFormat.PNG);
                            _setAnnotationFeatureImage(peer(), tmpfile.getAbsolutePath());
                            annotaionbmp.recycle();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Resets the modified state even when no file was written, for example when the source
            // image size has zero area.
            mImgAnnotationEditor.setModified(false);
        }
    }

    /**
     * Reads the annotation feature word, creates the annotation editor the first time it is
     * enabled, applies its stroke style, and reloads the saved annotation drawing when
     * BIT_ANNOTATION_MODIFIED is set.
     */
    private void visualiseFeatures() {
        mImgAnnotationFeature = _getAnnotationFeature(peer());

        if (mImgAnnotationFeature != 0) // visualize annotation editor
        {
            if (mImgAnnotationEditor == null) {
                mImgAnnotationEditor = new ImageAnnotationEditor(getContext());
                // Only in-place mode adds the editor to the container. External mode keeps it
                // detached and passes it to the picture editor instead.
                if (inplaceAnnotationEditorEnabled()) {
                    view().addView(mImgAnnotationEditor);
                    mImgAnnotationEditor.setEnableEdit(true);
                    mImgAnnotationEditor.setInplaceEdit(true);

                    mImgAnnotationEditor.setInplaceEditDelegate(new ImageAnnotationEditor.InplaceEditDelegate() {

                        @Override
                        public void onOpenContextMenu() {
                            mPopoverEditMenu = new PopoverActionSheet(getContext());
                            // Buttons are added in the order the switch below expects: cancel is
                            // 0, clear is 1, undo is 2, and the editor option is 3, added only
                            // when full-size display or modification is allowed.
                            mPopoverEditMenu.addButton(R.string.main_cmd_cancel);
                            mPopoverEditMenu
                                    .addButton(R.string.main_media_cmd_imageannotationclear);
                            mPopoverEditMenu
                                    .addButton(R.string.main_media_cmd_imageannotationundo);

                            boolean openEditor = getAllowDisplayFullSize() || getAllowModify();
                            if (openEditor)
                                mPopoverEditMenu
                                        .addButton(R.string.main_media_cmd_imageannotationopenlargeimageeditor);
                            mPopoverEditMenu
                                    .setOnDismissListener(new OnPopoverActionSheetDismissListener() {

                                        @Override
                                        public void onDismissWithButtonIndex(int buttonIndex) {
                                            switch (buttonIndex) {
                                                case 0: // cancel
                                                    break;
                                                case 1: // clear
                                                    mImgAnnotationEditor.clear();
                                                    break;
                                                case 2: // undo
                                                    mImgAnnotationEditor.undo();
                                                    break;
                                                case 3: // open external editor
                                                    showEditor(getAllowModify());
                                                    break;
                                            }
                                            // Runs for the button index and again for the -1 from
                                            // the popup's dismissal, so the menu reference is
                                            // always cleared after it closes.
                                            mPopoverEditMenu = null;
                                        }

                                    });
                            mPopoverEditMenu.showFromAnchorView(imageview());
                        }
                    });
                }

                // A new editor starts empty, so the flag forces the saved annotation image to be
                // loaded into it below.
                mFlags = BitUtil.set(true, mFlags, BIT_ANNOTATION_MODIFIED);
            }

            if (mImgAnnotationEditor != null) {
                final boolean wasModified = mImgAnnotationEditor.isModified();
                mImgAnnotationEditor.setStrokeColor(NVImageAnnotationFeature
                        .getStrokeColor(mImgAnnotationFeature)); // get stroke color
                mImgAnnotationEditor.setStrokeWidth(NVImageAnnotationFeature
                        .getStrokeWidth(mImgAnnotationFeature)); // get stroke width
                // The modified state from before the stroke setters is put back, so changing
                // colour or width does not count as an annotation edit.
                mImgAnnotationEditor.setModified(wasModified);
            }
        }

        // Existing strokes are replaced with the drawing at the feature's image path, loaded at
        // native size. With no path, or a failed load, the editor is left empty. It is then marked
        // unmodified.
        if (mImgAnnotationEditor != null && BitUtil.isOn(mFlags, BIT_ANNOTATION_MODIFIED)) {
            mFlags = BitUtil.set(false, mFlags, BIT_ANNOTATION_MODIFIED);
            Bitmap annotationImg = null;
            String annotationFile = NVImageAnnotationFeature
                    .getImagePath(mImgAnnotationFeature);
            if (annotationFile != null && annotationFile.length() > 0)
                annotationImg = BitmapUtil.getScaledBitmapWithOriginalAspectRatio(
                        annotationFile, -1, -1);

            mImgAnnotationEditor.clear();
            if (annotationImg != null) {
                mImgAnnotationEditor.addImage(annotationImg);
                annotationImg.recycle();
            }
            mImgAnnotationEditor.setModified(false);
        }
    }

    /**
     * Native model accessors, each given peer(). The getters supply the paths and settings that
     * the methods above read, and the setters store paths that the editors and finaliseEditing
     * produce.
     */
    private native String _getResourceName(long peer);

    private native boolean _shouldDownloadMediaOnDemand(long peer);

    private native void _downloadFullSizeMedia(long peer);

    private native ByteBuffer _getNewImageInfo(long peer);

    private native ByteBuffer _getImageScalingInfo(long peer);

    private native boolean _getAllowModify(long peer);

    private native boolean _getAllowDisplayFullSize(long peer);

    private native void _setMedia(long peer, String fileName);

    private native String _getMedia(long peer);

    private native String _getThumbnailImage(long peer);

    private native void _setThumbnailImage(long peer, String fileName);

    private native long _getAnnotationFeature(long peer);

    private native void _setAnnotationFeatureImage(long peer, String fileName);
}
