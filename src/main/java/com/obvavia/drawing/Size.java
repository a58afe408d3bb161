package com.obvavia.drawing;

import android.view.View;

import java.nio.ByteBuffer;

/**
 * Represents the size of a view or drawing object.
 */
public class Size {
    public static Size fromBounds(int left, int top, int right, int bottom) {
        return new Size(right - left, bottom - top);
    }

    /**
     * The measured size is only meaningful after the view has been measured.
     */
    public static Size fromViewMeasuredSize(View view) {
        return new Size(view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    public void readViewMeasuredSize(View view) {
        width = view.getMeasuredWidth();
        height = view.getMeasuredHeight();
    }

    /**
     * Calculates a size using a view's measure specification.
     *
     * @param widthMeasureSpec  The width measure specification.
     * @param heightMeasurespec The height measure specification.
     * @return The size of the view.
     */
    public static Size fromMeasureSpec(int widthMeasureSpec, int heightMeasurespec) {
        // Keeps only the size part of each spec and discards the mode.
        return new Size(
                View.MeasureSpec.getSize(widthMeasureSpec),
                View.MeasureSpec.getSize(heightMeasurespec));
    }

    public int getWidth() {
        return width;
    }

    /**
     * Creates a measurement specification of a fixed width.
     *
     * @return The measurement specification for the width.
     */
    public int makeMeasureSpecForExactWidth() {
        return View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
    }

    /**
     * Creates a measurement specification of a fixed height.
     *
     * @return The measurement specification for the height.
     */
    public int makeMeasureSpecForExactHeight() {
        return View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
    }

    /**
     * Creates a measurement specification of an "at most" width.
     *
     * @return The measurement specification for the width.
     */
    public int makeMeasureSpecForMaxWidth() {
        return View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
    }

    /**
     * Creates a measurement specification of an "at most" height.
     *
     * @return The measurement specification for the height.
     */
    public int makeMeasureSpecForMaxHeight() {
        return View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST);
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int value) {
        width = value;
    }

    public void setHeight(int value) {
        height = value;
    }

    /**
     * Subtracts the total horizontal and vertical padding, clamped at zero. Width 100 with 10 left
     * and 10 right padding gives 80.
     */
    public void applyPadding(Padding padding) {
        width -= padding.getLeft() + padding.getRight();
        height -= padding.getTop() + padding.getBottom();

        // Ensure we don't go below zero
        if (width < 0) {
            width = 0;
        }
        if (height < 0) {
            height = 0;
        }
    }

    /**
     * Not clamped, and not an exact inverse once applyPadding has clamped. Width 15 minus 10+10
     * padding becomes 0, and removing the padding then gives 20, not 15.
     */
    public void removePadding(Padding padding) {
        width += padding.getLeft() + padding.getRight();
        height += padding.getTop() + padding.getBottom();
    }

    public void applyPadding(int left, int top, int right, int bottom) {
        width -= left + right;
        if (width < 0)
            width = 0;
        height -= top + bottom;
        if (height < 0)
            height = 0;
    }

    public void applyPaddingOfView(View view) {
        width -= view.getPaddingLeft() + view.getPaddingRight();
        if (width < 0)
            width = 0;
        height -= view.getPaddingTop() + view.getPaddingBottom();
        if (height < 0)
            height = 0;
    }

    /**
     * Writes two ints, width then height (8 bytes). readFromByteBuffer must read the same order.
     */
    public void writeToByteBuffer(ByteBuffer buffer) {
        buffer.putInt(width);
        buffer.putInt(height);
    }

    public void readFromByteBuffer(ByteBuffer buffer) {
        width = buffer.getInt();
        height = buffer.getInt();
    }

    public static Size fromByteBuffer(ByteBuffer buffer) {
        Size size = new Size();
        size.readFromByteBuffer(buffer);
        return size;
    }

    public static Size fromViewSize(View view) {
        return new Size(view.getWidth(), view.getHeight());
    }

    public void reduceWidthBy(int value) {
        width -= value;
        if (width < 0) {
            width = 0;
        }
    }

    public void addWidthBy(int value) {
        width += value;
    }

    public void reduceHeightBy(int value) {
        height -= value;
        if (height < 0) {
            height = 0;
        }
    }

    /**
     * Each dimension is clamped at zero independently.
     */
    public void reduceBy(int widthValue, int heightValue) {
        reduceWidthBy(widthValue);
        reduceHeightBy(heightValue);
    }

    public void reduceBy(int value) {
        reduceBy(value, value);
    }

    /**
     * Two sizes are equal when both width and height match.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof Size) {
            Size size = (Size) other;
            return size.width == width && size.height == height;
        }

        return false;
    }

    public void addHeightBy(int value) {
        height += value;
    }

    /**
     * Measures a view with this size as maximum constraints.
     *
     * @param view The view to constrain this size.
     */
    public void measureViewWithMaxSize(View view) {
        view.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    /**
     * Measures a view with this size as exact size.
     *
     * @param view The view to measure.
     */
    public void measureViewWithExactSize(View view) {
        view.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    /**
     * Measures a view with this size using the given measure specification modes.
     *
     * @param view                  The view to measure.
     * @param widthMeasureSpecMode  The measure specification mode for the width.
     * @param heightMeasureSpecMode The measure specification mode for the height.
     */
    public void measureView(View view, int widthMeasureSpecMode, int heightMeasureSpecMode) {
        view.measure(
                View.MeasureSpec.makeMeasureSpec(width, widthMeasureSpecMode),
                View.MeasureSpec.makeMeasureSpec(height, heightMeasureSpecMode));
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Size(Size other) {
        this.width = other.width;
        this.height = other.height;
    }

    public Size() {
        this.width = 0;
        this.height = 0;
    }

    public Size copy() {
        return new Size(this);
    }

    /**
     * Ensures that the components of this size are less than or equal to the
     * other size's components
     *
     * @param other The size providing the maximum constraints.
     */
    public void ensureWithinMaxConstraint(Size other) {
        // Each component is clamped on its own. 300x100 within 200x200 gives 200x100.
        if (width > other.width) {
            width = other.width;
        }
        if (height > other.height) {
            height = other.height;
        }
    }

    public void ensureWithinMaxWidthConstraint(int width) {
        if (this.width > width) {
            this.width = width;
        }
    }

    public void ensureWithinMaxHeightConstraint(int height) {
        if (this.height > height) {
            this.height = height;
        }
    }

    public boolean hasZeroArea() {
        return this.width == 0 || this.height == 0;
    }

    public void setTo(Size other) {
        width = other.width;
        height = other.height;
    }

    public void setToMeasuredSizeOfView(View view) {
        width = view.getMeasuredWidth();
        height = view.getMeasuredHeight();
    }

    public void setTo(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Reverses applyPaddingOfView only when no clamping happened there.
     */
    public void removePaddingOfView(View view) {
        width += view.getPaddingLeft() + view.getPaddingRight();
        height += view.getPaddingTop() + view.getPaddingBottom();
    }

    /**
     * x and y are the top-left corner in the parent's coordinates.
     */
    public void layoutView(View view, int x, int y) {
        view.layout(x, y, x + width, y + height);
    }

    public void swapWidthAndHeight() {
        int t = width;
        width = height;
        height = t;
    }

    /**
     * Swaps only when the size is wider than tall, so a square is left unchanged.
     */
    public void ensureIsPortrait() {
        if (width > height) {
            swapWidthAndHeight();
        }
    }

    public void ensureIsLandscape() {
        if (width < height) {
            swapWidthAndHeight();
        }
    }

    /**
     * A square counts as neither portrait nor landscape.
     */
    public boolean isPortrait() {
        return width < height;
    }

    public boolean isLandscape() {
        return width > height;
    }

    public boolean isSquare() {
        return width == height;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return copy();
    }

    private int width;
    private int height;
}
