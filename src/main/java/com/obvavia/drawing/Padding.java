package com.obvavia.drawing;

import android.view.View;

import com.obvavia.Application;

import java.nio.ByteBuffer;

/**
 * Represents the padding on each side of a view or drawing object.
 */
public class Padding {
    private int left;
    private int top;
    private int right;
    private int bottom;

    /**
     * A snapshot of the view's padding now; later changes to the view are not reflected.
     */
    public static Padding fromView(View view) {
        Padding padding = new Padding();
        padding.setTo(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        return padding;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }

    public void setTo(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * The new object is independent; changing either one leaves the other as it is.
     */
    public Padding copy() {
        Padding padding = new Padding();
        padding.setTo(left, top, right, bottom);
        return padding;
    }

    public void applyPaddingToView(View view) {
        view.setPadding(left, top, right, bottom);
    }

    /**
     * Raises each side that is below the value to it. Sides of 2 and 8 with a minimum of 5 become
     * 5 and 8.
     */
    public void ensureAllSidesHasMinValue(int value) {
        left = Math.max(left, value);
        top = Math.max(top, value);
        right = Math.max(right, value);
        bottom = Math.max(bottom, value);
    }

    /**
     * Treats the sides as dp and converts them to pixels.
     */
    public void convertDpToPixel() {
        // The cast drops the fractional part, so 1.5 pixels become 1 on each side.
        left = (int)Application.convertDpToPixel(left);
        top = (int)Application.convertDpToPixel(top);
        right = (int)Application.convertDpToPixel(right);
        bottom = (int)Application.convertDpToPixel(bottom);
    }

    /**
     * Reads four ints in the order left, top, right, bottom (16 bytes) in the buffer's byte order.
     */
    public void readFromByteBuffer(ByteBuffer buffer) {
        // Each getInt advances the position by 4; with fewer than 16 bytes left a
        // BufferUnderflowException is thrown.
        left = buffer.getInt();
        top = buffer.getInt();
        right = buffer.getInt();
        bottom = buffer.getInt();
    }
}
