/*
 * Provides a touch drawing surface where freehand strokes and added bitmaps are recorded as
 * actions in one ordered list. The inner DrawingBoard keeps an offscreen buffer bitmap: touches
 * draw each new segment straight into it, and on release the points become a stroke action. When
 * the list changes through undo, addImage or clearStroke, the buffer is erased and replayed in two
 * passes, all image actions first and then all strokes, so images stay under strokes whatever
 * order they were added in. The export methods replay the same two passes into new or given
 * bitmaps, and a separate color picker view sets the stroke color.
 */
package com.obvavia.longrange.forms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obvavia.drawing.BitmapUtil;
import com.obvavia.drawing.Image;
import com.obvavia.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class ImageAnnotationEditor extends ViewGroup {

    private DrawingBoard mDrawingBoard;
    private ColorPicker mColorPicker;
    /**
     * Ordered history of image and stroke actions; undo pops from the end, while rendering walks
     * it once per action type.
     */
    private ArrayList<Object> mActionArray = new ArrayList<Object>();

    /**
     * Set true by every edit path here and cleared only through setModified.
     */
    private boolean mIsModified = false;
    /**
     * In this mode a press draws nothing until the finger moves, and a tap without movement opens
     * the context menu instead of leaving a dot.
     */
    private boolean mIsInplaceEdit = false;
    private InplaceEditDelegate mInplaceEditDelegate;

    private ColorSelectedDelegate mColorSelectedDelegate;

    /**
     * While false the board returns false from onTouchEvent, so touches are neither drawn nor
     * consumed.
     */
    private boolean mEnableEdit = false;

    public ImageAnnotationEditor(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);

        initWidgets();
    }

    /**
     * Changes the board's single Paint, so it affects segments drawn from now on.
     */
    public void setStrokeColor(int color) {
        mDrawingBoard.setStrokeColor(color);
    }

    public int getStrokeColor() {
        return mDrawingBoard.getStrokeColor();
    }

    public void setStrokeWidth(int width) {
        mDrawingBoard.setStrokeWidth(width);
    }

    public int getStrokeWidth() {
        return mDrawingBoard.getStrokeWidth();
    }

    /**
     * Image actions draw straight onto the new canvas at their own coordinates, while strokes are
     * first rendered at the board's size and then stretched to width by height; for a 400x300
     * board and an 800x600 request, strokes come out doubled.
     */
    public Bitmap getAnnotationImageWithSize(int width, int height) {

        // Returns null when either side is zero or exactly one side is negative.
        if (width * height <= 0) {
            return null;
        }

        Bitmap resultBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBmp);

        Bitmap annotationImg = getAnnotationStrokesImg();

        canvas.drawColor(Color.TRANSPARENT);
        renderAddedImage(canvas);

        if (annotationImg != null) {
            canvas.drawBitmap(annotationImg, null, new RectF(0, 0, width, height), null);
            // The strokes bitmap is a temporary made only for this draw, so it is released here.
            annotationImg.recycle();
        }

        return resultBmp;
    }

    /**
     * Renders only stroke actions, at the board's current size; returns null before the board has
     * been laid out, and the caller owns the returned bitmap.
     */
    public Bitmap getAnnotationStrokesImg() {

        int w = mDrawingBoard.getWidth();
        int h = mDrawingBoard.getHeight();
        if (w * h <= 0) {
            return null;
        }

        Bitmap resultBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBmp);
        canvas.drawColor(Color.TRANSPARENT);

        renderAnnotations(canvas);
        return resultBmp;

    }

    /**
     * Renders the overlay at board size, writes it to a temporary PNG, and hands that path to
     * Image.mergePngFile with a flag that is true only for PNG output. Returns the merged file's
     * path, or null if any step throws.
     */
    public String mergeAnnotationOnImage(String imgPath, Bitmap.CompressFormat format) {
        String mergedFilePath = null;
        try {
            Bitmap bitmapWithOverlay = getAnnotationImageWithSize(mDrawingBoard.getWidth(),
                    mDrawingBoard.getHeight());
            File tempOverlayPNGImg = FileUtil.createTempFile();
            BitmapUtil.saveBitmapToFile(bitmapWithOverlay, tempOverlayPNGImg, 100,
                    Bitmap.CompressFormat.PNG);
            mergedFilePath = Image.mergePngFile(tempOverlayPNGImg.getAbsolutePath(), imgPath,
                    Bitmap.CompressFormat.PNG == format);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mergedFilePath;
    }

    /**
     * Draws images then strokes onto the given bitmap and returns it. An immutable input is
     * recycled and replaced by a mutable copy, so callers must use the returned bitmap, not the
     * one they passed.
     */
    public Bitmap mergeAnnotationOnImage(Bitmap resultBmp) {
        Bitmap tempBmp = null;
        if (!resultBmp.isMutable()) {
            // Copy the immutable bitmap's pixels through a memory-mapped temp file
            // into a new mutable bitmap that can be drawn on.
            FileChannel channel = null;
            RandomAccessFile f = null;

            try {
                File tempFile = FileUtil.createTempFile();
                f = new RandomAccessFile(tempFile, "rw");
                channel = f.getChannel();

                // Maps four bytes per ARGB_8888 pixel; a 100x50 bitmap needs 20000 bytes.
                MappedByteBuffer buff = channel.map(FileChannel.MapMode.READ_WRITE, 0,
                        resultBmp.getWidth() * resultBmp.getHeight() * 4);
                resultBmp.copyPixelsToBuffer(buff);
                // The pixels now live in the mapped file, so the original is released before the
                // mutable copy is allocated.
                resultBmp.recycle();
                resultBmp = Bitmap.createBitmap(resultBmp.getWidth(), resultBmp.getHeight(),
                        Bitmap.Config.ARGB_8888);
                ((Buffer) buff).position(0);
                resultBmp.copyPixelsFromBuffer(buff);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (channel != null)
                        channel.close();
                    if (f != null)
                        f.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // If copying failed after the recycle, this check skips drawing and the recycled bitmap is
        // returned.
        if (resultBmp != null && !resultBmp.isRecycled()) {
            tempBmp = resultBmp;
            Canvas canvas = new Canvas(tempBmp);
            renderAddedImage(canvas);

            Bitmap annotationImg = getAnnotationStrokesImg();

            if (annotationImg != null) {
                // Strokes are stretched to the target bitmap's full size.
                canvas.drawBitmap(annotationImg, null,
                        new RectF(0, 0, tempBmp.getWidth(), tempBmp.getHeight()), null);
                annotationImg.recycle();
            }

        }

        return resultBmp;
    }

    public boolean isEmpty() {
        return mActionArray.size() == 0;
    }

    /**
     * Removes the last action whatever its type, then rebuilds the buffer from the remaining
     * actions, since the buffer has no per-action layers to remove.
     */
    public void undo() {

        if (mActionArray.size() > 0) {
            DrawingAction action = (DrawingAction) mActionArray.get(mActionArray.size() - 1);
            action.discardAction();
            mActionArray.remove(mActionArray.size() - 1);

            mDrawingBoard.clear();

            renderAddedImage(mDrawingBoard.getBufferCanvas());
            renderAnnotations(mDrawingBoard.getBufferCanvas());
            mDrawingBoard.invalidate();
            mIsModified = true;
        }
    }

    /**
     * Nothing remains after this, so the erased buffer needs no replay.
     */
    public void clear() {
        for (Object action : mActionArray) {
            if (action instanceof DrawingAction) {
                DrawingAction drawAction = (DrawingAction) action;
                drawAction.discardAction();
            }

        }
        mActionArray.clear();
        mDrawingBoard.clear();
        mDrawingBoard.invalidate();
        mIsModified = true;
    }

    /**
     * Removes only stroke actions and keeps images; the index advances only when nothing was
     * removed, because removal shifts later items down. For [stroke, stroke, image], index 0 is
     * removed twice and then the image is kept. With an empty list it does nothing, and
     * mIsModified is left unchanged.
     */
    public void clearStroke() {

        if (mActionArray.size() > 0) {
            for (int i = 0; i < mActionArray.size();) {
                if (mActionArray.get(i) instanceof DrawStrokeAction) {
                    mActionArray.remove(i);
                } else {
                    i++;
                }
            }

            mDrawingBoard.clear();

            renderAddedImage(mDrawingBoard.getBufferCanvas());
            renderAnnotations(mDrawingBoard.getBufferCanvas());
            mDrawingBoard.invalidate();
            mIsModified = true;
        }
    }

    /**
     * Recycles the board's buffer, then discards every action and empties the list.
     */
    public void dispose() {
        mDrawingBoard.dispose();
        for (Object action : mActionArray) {
            if (action instanceof DrawingAction) {
                DrawingAction drawAction = (DrawingAction) action;
                drawAction.discardAction();
            }

        }
        mActionArray.clear();
    }

    public boolean isModified() {
        return mIsModified;
    }

    public void setModified(boolean modified) {
        mIsModified = modified;
    }

    public void setInplaceEdit(boolean enabled) {
        mIsInplaceEdit = enabled;
    }

    public boolean isInplaceEdit() {
        return mIsInplaceEdit;
    }

    public void setInplaceEditDelegate(InplaceEditDelegate delegate) {
        mInplaceEditDelegate = delegate;
    }

    public void setColorSelectedDelegate(ColorSelectedDelegate delegate) {
        mColorSelectedDelegate = delegate;
    }

    /**
     * Null is ignored. The full replay draws the new image under the existing strokes even though
     * it was added after them.
     */
    public void addImage(Bitmap image) {
        if (null != image) {
            DrawImgAction action = new DrawImgAction(image);
            mActionArray.add(action);
            mDrawingBoard.clear();
            renderAddedImage(mDrawingBoard.getBufferCanvas());
            renderAnnotations(mDrawingBoard.getBufferCanvas());
            mDrawingBoard.invalidate();
            mIsModified = true;
        }

    }

    public void setEnableEdit(boolean enabled) {
        mEnableEdit = enabled;
    }

    public boolean enableEdit() {
        return mEnableEdit;
    }

    public View getColorPicker() {
        return mColorPicker;
    }

    /**
     * Only the board becomes a child; the color picker is left for the caller to place via
     * getColorPicker.
     */
    private void initWidgets() {
        mDrawingBoard = new DrawingBoard(getContext());
        addView(mDrawingBoard);

        mColorPicker = new ColorPicker(getContext());

    }

    /**
     * Replays image actions in list order and returns whether there was at least one.
     */
    private boolean renderAddedImage(Canvas canvas) {
        boolean hasImage = false;
        for (Object action : mActionArray) {
            if (action instanceof DrawImgAction) {
                ((DrawImgAction) action).executeAction(canvas);
                hasImage = true;
            }
        }

        return hasImage;
    }

    /**
     * Replays stroke actions in list order and returns whether there was at least one.
     */
    private boolean renderAnnotations(Canvas canvas) {
        boolean hasImage = false;
        for (Object action : mActionArray) {
            if (action instanceof DrawStrokeAction) {
                ((DrawStrokeAction) action).executeAction(canvas);
                hasImage = true;
            }
        }

        return hasImage;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The board fills the editor, so its coordinates match the editor's own.
        mDrawingBoard.layout(0, 0, r - l, b - t);
    }

    /**
     * Owns the offscreen buffer and the stroke being drawn. onLayout rebuilds the buffer from the
     * action list when the bounds change, touch events add points and draw one segment at a time
     * into the buffer, and on release the points are saved as a stroke action.
     */
    private class DrawingBoard extends View {
        /**
         * Points of the stroke in progress; null between strokes. The list object goes to the
         * saved action, and a new one is started for the next stroke.
         */
        private ArrayList<Point> _points = null;
        /**
         * This same Paint object is passed to every finished stroke action.
         */
        private Paint _paint = new Paint();;
        private Bitmap _drawingBuffer = null;
        private Canvas _drawingBufferCanvas = null;
        /**
         * Tells a tap from a drag when in-place mode is on.
         */
        private boolean mHasMoved = false;

        private int _currentStrokeColor;
        private int _currentStrokeWidth;

        public DrawingBoard(Context context) {
            super(context);
            setBackgroundColor(Color.TRANSPARENT);

            _currentStrokeColor = Color.BLUE;
            _currentStrokeWidth = 5;
            // Round caps and joins make consecutive segments look continuous and a lone point
            // render as a round dot.
            _paint.setStrokeCap(Paint.Cap.ROUND);
            _paint.setStrokeJoin(Paint.Join.ROUND);
            _paint.setStyle(Paint.Style.FILL_AND_STROKE);
            _paint.setColor(_currentStrokeColor);
            _paint.setStrokeWidth(_currentStrokeWidth);

        }

        public void setStrokeColor(int color) {
            _currentStrokeColor = color;
            _paint.setColor(color);
        }

        public int getStrokeColor() {
            return _currentStrokeColor;
        }

        public void setStrokeWidth(int width) {
            _currentStrokeWidth = width;
            _paint.setStrokeWidth(width);
        }

        public int getStrokeWidth() {
            return _currentStrokeWidth;
        }

        public Canvas getBufferCanvas() {
            return _drawingBufferCanvas;
        }

        /**
         * Does nothing before the first layout has created the buffer.
         */
        public void clear() {
            if (_drawingBufferCanvas != null) {
                _drawingBuffer.eraseColor(Color.TRANSPARENT);
            }
        }

        public void dispose() {
            if (_drawingBuffer != null) {
                _drawingBuffer.recycle();
                _drawingBuffer = null;
            }
        }

        /**
         * Draws only the newest segment, between the last two points, so each move event adds one
         * line; after points (10,10) and (20,15) it draws that one line. A single point is drawn
         * as a dot.
         */
        private void drawStrokeOnBuffer(Canvas canvas) {
            if (_points != null && canvas != null) {

                int s = _points.size();
                if (s > 1) {
                    float startX = _points.get(s - 2).x;
                    float startY = _points.get(s - 2).y;
                    float endX = _points.get(s - 1).x;
                    float endY = _points.get(s - 1).y;
                    canvas.drawLine(startX, startY, endX, endY, _paint);

                } else if (s == 1) {
                    canvas.drawPoint(_points.get(0).x, _points.get(0).y, _paint);

                }
            }
        }

        /**
         * Redraws only the newest segment's bounding box plus a 20 pixel margin. For (30,50) to
         * (10,60) the box is 10,50 to 30,60, which becomes 0,30 to 50,80 after padding and
         * clamping. With a single point it invalidates nothing; the full invalidate on release
         * shows that dot.
         */
        private void invalidateCurrentStrokeRegion() {

            if (_points != null) {
                int s = _points.size();
                float startX = 0;
                float startY = 0;
                float endX = 0;
                float endY = 0;
                if (s > 1) {
                    startX = _points.get(s - 2).x;
                    startY = _points.get(s - 2).y;
                    endX = _points.get(s - 1).x;
                    endY = _points.get(s - 1).y;

                    int left = (int) Math.min(startX, endX);
                    int top = (int) Math.min(startY, endY);
                    // invalidate takes edges. The rectangle is padded by 20 pixels, with left and
                    // top kept at 0 or above.
                    int right = Math.abs((int) (startX - endX)) + left;
                    int bottom = Math.abs((int) (startY - endY)) + top;
                    left = (left - 20) >= 0 ? (left - 20) : 0;
                    top = (top - 20) >= 0 ? (top - 20) : 0;
                    right = right + 20;
                    bottom = bottom + 20;
                    invalidate(left, top, right, bottom);
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (_drawingBuffer != null) {
                canvas.drawBitmap(_drawingBuffer, 0, 0, null);
            }
            super.onDraw(canvas);
        }

        @SuppressLint("DrawAllocation")
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);

            // The buffer is rebuilt only when the bounds change, by replaying the recorded actions
            // onto a bitmap of the new size.
            if (changed) {
                Bitmap buffer = Bitmap
                        .createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                Canvas bufferCanvas = new Canvas(buffer);

                renderAddedImage(bufferCanvas);

                renderAnnotations(bufferCanvas);

                // The old buffer is released only after its replacement has been fully drawn.
                if (_drawingBuffer != null)
                    _drawingBuffer.recycle();
                _drawingBuffer = buffer;
                // The canvas is swapped together with the bitmap, so getBufferCanvas always draws
                // into the current buffer.
                _drawingBufferCanvas = bufferCanvas;

            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            Point point = new Point();
            point.x = (int) event.getX();
            point.y = (int) event.getY();
            if (mEnableEdit) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    savePoint(point);
                    mHasMoved = false;
                    // Outside in-place mode a press immediately shows a dot; in in-place mode
                    // nothing is drawn until a move.
                    if (!mIsInplaceEdit) {
                        drawStrokeOnBuffer(_drawingBufferCanvas);
                        invalidateCurrentStrokeRegion();
                        mIsModified = true;
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    savePoint(point);
                    drawStrokeOnBuffer(_drawingBufferCanvas);
                    invalidateCurrentStrokeRegion();
                    mHasMoved = true;
                    mIsModified = true;
                    break;
                case MotionEvent.ACTION_UP:
                    if (mIsInplaceEdit) {
                        // A tap with no movement opens the context menu, but only when a delegate
                        // is set and at least one action exists. Its point is dropped, so no
                        // stroke is saved.
                        if (!mHasMoved) {
                            if (mInplaceEditDelegate != null) {
                                if (!isEmpty()) {
                                    mInplaceEditDelegate.onOpenContextMenu();
                                }
                            }
                            _points = null;
                        } else {
                            saveAction();
                            _points = null;
                            mHasMoved = false;
                        }
                    } else {
                        saveAction();
                        _points = null;
                        mHasMoved = false;
                    }
                    // A full redraw shows the final state, including a single-point dot that the
                    // region invalidate skipped.
                    invalidate();
                    break;
                default:
                    break;
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * Points with a negative coordinate, from dragging past the top or left edge, are dropped,
         * so the next segment joins across the gap. Points past the right or bottom edge are kept.
         */
        private void savePoint(Point point) {
            if (point.x >= 0 && point.y >= 0) {
                if (_points == null) {
                    _points = new ArrayList<Point>(100);
                }

                _points.add(point);
            }
        }

        /**
         * No action is recorded when no point survived savePoint. The stroke is already in the
         * buffer, so nothing is redrawn here.
         */
        private void saveAction() {
            if (_points != null) {
                DrawStrokeAction drawAction = new DrawStrokeAction(_points, this);
                drawAction.setPaint(_paint);
                mActionArray.add(drawAction);
            }
        }

    }

    /**
     * Called on a tap without movement in in-place mode.
     */
    public interface InplaceEditDelegate {
        public void onOpenContextMenu();
    }

    /**
     * Called when a swatch is pressed, after the board's stroke color has been set.
     */
    public interface ColorSelectedDelegate {
        public void onColorSelected(int color);
    }

    /**
     * Shows a grid of sixteen color swatches. Pressing a swatch sets the board's stroke color and
     * notifies the delegate.
     */
    private class ColorPicker extends ViewGroup {
        private ArrayList<ColorPickerButton> _colorPickerButtons = new ArrayList<ColorPickerButton>();
        private ColorPickerButtonTouchListener _colorPickerButtonTouchListener = new ColorPickerButtonTouchListener();
        private ArrayList<Integer> _colorArray = new ArrayList<Integer>();

        public ColorPicker(Context context) {
            super(context);

            setBackgroundColor(Color.rgb(210, 210, 210));
            initColorArray();
            for (int i = 0; i < _colorArray.size(); i++) {
                ColorPickerButton colorPickerButton = new ColorPickerButton(getContext());
                colorPickerButton.setBackgroundColor(this._colorArray.get(i));
                colorPickerButton.setOnTouchListener(_colorPickerButtonTouchListener);
                _colorPickerButtons.add(colorPickerButton);
                addView(colorPickerButton);
            }

        }

        /**
         * List order fixes grid position: four rows of four, filled left to right.
         */
        private void initColorArray() {
            _colorArray.add(Color.RED);
            _colorArray.add(Color.BLACK);
            _colorArray.add(Color.GRAY);
            _colorArray.add(Color.GREEN);
            _colorArray.add(Color.BLUE);
            _colorArray.add(Color.CYAN);
            _colorArray.add(Color.YELLOW);
            _colorArray.add(Color.MAGENTA);

            _colorArray.add(Color.rgb(255, 128, 0));
            _colorArray.add(Color.rgb(128, 0, 255));
            _colorArray.add(Color.rgb(128, 64, 0));
            _colorArray.add(Color.WHITE);

            _colorArray.add(Color.rgb(64, 128, 128));
            _colorArray.add(Color.rgb(0, 0, 128));
            _colorArray.add(Color.rgb(255, 128, 128));
            _colorArray.add(Color.rgb(0, 128, 255));

        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Each row holds four buttons and five gaps of a third of a button, so the width
            // divides into 4 + 5/3 button widths; at 340 pixels that gives 60 pixel buttons with
            // 20 pixel gaps. Height is split the same way.
            int numberPerRow = 4;
            int numberOfRow = _colorArray.size() / numberPerRow;

            float buttonWidth = (float) (r - l) / (numberPerRow + (numberPerRow + 1) / 3.0f); // 5.67
            float buttonHeight = (float) (b - t) / (numberOfRow + (numberOfRow + 1)
                    / (float) (numberPerRow - 1));
            float horizontalPadding = buttonWidth / (numberPerRow - 1);
            float verticalPadding = buttonHeight / (float) (numberPerRow - 1);

            for (int i = 0; i < _colorArray.size(); i++) {
                ColorPickerButton button = _colorPickerButtons.get(i);

                // With sixteen colors both counts are four, so index 6 lands in column 2, row 1,
                // with left edge 2*(60+20)+20 = 180.
                int column = (i % numberPerRow);
                int rowIdx = i / numberOfRow;
                float left = column * (buttonWidth + horizontalPadding) + horizontalPadding;
                float top = rowIdx * (buttonHeight + verticalPadding) + verticalPadding;
                button.layout((int) left, (int) top, (int) (left + buttonWidth),
                        (int) (top + buttonHeight));
            }
        }

        /**
         * Draws its own swatch. setBackgroundColor is overridden without calling super, so the
         * color is kept only for the fill paint used in onDraw.
         */
        private class ColorPickerButton extends View {
            private Paint _borderPaint = new Paint();
            private Paint _contentPaint = new Paint();
            private float _borderWidth = 1;
            private int _backGroundColor = Color.TRANSPARENT;

            public ColorPickerButton(Context context) {
                super(context);
                _borderPaint.setColor(Color.GRAY);
                _borderPaint.setStyle(Paint.Style.STROKE);
                _borderPaint.setStrokeWidth(_borderWidth);
                setBackgroundColor(Color.WHITE);
            }

            @Override
            public void setBackgroundColor(int color) {
                _backGroundColor = color;
                _contentPaint.setColor(color);
                _contentPaint.setStyle(Paint.Style.FILL);
            }

            /**
             * The touch listener reads the swatch color from here.
             */
            public int getBackgroundColor() {
                return _backGroundColor;
            }

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                int w = getWidth();
                int h = getHeight();
                // The 1 pixel gray border ends at w-1 and h-1 so it stays inside the view, and the
                // fill is inset 3 pixels within it.
                canvas.drawRect(0, 0, w - 1, h - 1, _borderPaint);
                canvas.drawRect(3, 3, w - 3, h - 3, _contentPaint);
            }

        }

        private class ColorPickerButtonTouchListener implements OnTouchListener {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v instanceof ColorPickerButton) {
                    ColorPickerButton button = (ColorPickerButton) v;
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        int currentColor = button.getBackgroundColor();
                        mDrawingBoard.setStrokeColor(currentColor);
                        if (mColorSelectedDelegate != null) {
                            mColorSelectedDelegate.onColorSelected(currentColor);
                        }
                        break;
                    }
                }
                return true;
            }
        }

    }

}
