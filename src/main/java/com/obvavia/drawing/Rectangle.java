/*
 * Mutable integer rectangle stored as left, top, width and height, with right and bottom derived
 * as left plus width and top plus height. It is built from sizes, bounds, views or a ByteBuffer,
 * adjusted in place by the setters and the add and reduce methods, and used to measure and lay out
 * Android views. The reduce methods clamp at zero, while the add and set methods do not.
 */
package com.obvavia.drawing;

import android.view.View;

import java.nio.ByteBuffer;

public class Rectangle {
    public static Rectangle fromSize(Size size) {
        return new Rectangle(size);
    }

    public static Rectangle fromSize(int width, int height) {
        Rectangle rectangle = new Rectangle();
        rectangle.width = width;
        rectangle.height = height;
        return rectangle;
    }

    public Rectangle copy() {
        return new Rectangle(this);
    }

    public boolean hasZeroArea() {
        return this.width == 0 || this.height == 0;
    }

    public static Rectangle getViewBounds(View view) {
        return new Rectangle(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
    }

    public Rectangle(int left, int top, int width, int height) {
        this.width = width;
        this.height = height;
        this.left = left;
        this.top = top;
    }

    public Rectangle(Rectangle other) {
        this.left = other.left;
        this.top = other.top;
        this.width = other.width;
        this.height = other.height;
    }

    public Rectangle(Size size) {
        this.left = 0;
        this.top = 0;
        this.width = size.getWidth();
        this.height = size.getHeight();
    }

    /**
     * All four fields keep Java's default of zero, giving an empty rectangle at the origin.
     */
    public Rectangle() {
        // Deliberately empty
    }

    /**
     * Right and bottom are exclusive: bounds (10, 20, 50, 80) give width 40 and height 60.
     */
    public static Rectangle fromBounds(int left, int top, int right, int bottom) {
        return new Rectangle(left, top, right - left, bottom - top);
    }

    public void moveTo(int x, int y) {
        left = x;
        top = y;
    }

    /**
     * Half-open test: a point on the right or bottom edge is outside, so x = 50 is not in a
     * rectangle with left 10 and width 40.
     */
    public boolean containsPoint(int x, int y) {
        return x >= left && x < getRight() && y >= top && y < getBottom();
    }

    public boolean containsPoint(Point point) {
        return containsPoint(point.getX(), point.getY());
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return left + width;
    }

    public int getBottom() {
        return top + height;
    }

    public Size getSize() {
        return new Size(width, height);
    }

    public void setWidth(int value) {
        width = value;
    }

    public void reduceWidthBy(int value) {
        width -= value;
        if (width < 0) {
            width = 0;
        }
    }

    /**
     * Moves the left edge while the right edge stays put: left 10, width 40, then
     * setLeftKeepRight(20) gives width 30 with right still at 50. The width is not clamped, so a
     * new left beyond the right gives a negative width.
     */
    public void setLeftKeepRight(int newLeft) {
        int delta = newLeft - left;
        left = newLeft;
        width -= delta;
    }

    public void setTopKeepBottom(int newTop) {
        int delta = newTop - top;
        top = newTop;
        height -= delta;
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

    public void addHeightBy(int value) {
        height += value;
    }

    public void setHeight(int value) {
        height = value;
    }

    /**
     * Clamps left at zero without changing width, so the right edge moves along with it.
     */
    public void reduceLeftBy(int value) {
        left -= value;
        if (left < 0) {
            left = 0;
        }
    }

    public void addLeftBy(int value) {
        left += value;
    }

    public void reduceTopBy(int value) {
        top -= value;
        if (top < 0) {
            top = 0;
        }
    }

    public void addTopBy(int value) {
        top += value;
    }

    public void setTop(int value) {
        top = value;
    }

    public void setLeft(int value) {
        left = value;
    }

    public void setTo(int x, int y, int width, int height) {
        left = x;
        top = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Anchors on the current bottom: top 0 and height 100, then a height of 30, give top 70 with
     * bottom still at 100.
     */
    public void positionAtBottomWithSpecifiedHeight(int specifiedHeight) {
        top = getBottom() - specifiedHeight;
        this.height = specifiedHeight;
    }

    /**
     * Writes 16 bytes in the order left, top, width, height; readFromByteBuffer reads the same
     * order, so the two must change together.
     */
    public void writeToByteBuffer(ByteBuffer buffer) {
        buffer.putInt(left);
        buffer.putInt(top);
        buffer.putInt(width);
        buffer.putInt(height);
    }

    public void readFromByteBuffer(ByteBuffer buffer) {
        left = buffer.getInt();
        top = buffer.getInt();
        width = buffer.getInt();
        height = buffer.getInt();
    }

    public static Rectangle fromByteBuffer(ByteBuffer buffer) {
        Rectangle rect = new Rectangle();
        rect.readFromByteBuffer(buffer);
        return rect;
    }

    public static Rectangle fromViewBounds(View view) {
        return new Rectangle(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
    }

    /**
     * Positions this view and sets its bounds to the current objects rectangle.
     *
     * @param view The view to position.
     */
    public void layoutView(View view) {
        // Null views are skipped here, while the measure methods below call the view directly.
        if (view != null) {
            view.layout(left, top, getRight(), getBottom());
        }
    }

    /**
     * Measures this view with this as the maximum size.
     *
     * @param view The view to measure.
     */
    public void measureViewWithMaxSize(View view) {
        // AT_MOST lets the view choose any size up to this width and height; left and top play no
        // part in measuring.
        view.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    /**
     * Measures this view with this as an exact size.
     *
     * @param view The view to measure.
     */
    public void measureViewWithExactSize(View view) {
        view.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    /**
     * Only the reduce methods keep width and height non-negative; the setters and add methods
     * store any value given.
     */
    private int width;
    private int height;
    private int left;
    private int top;
}
