/*
 * Holds at most one child, measures it from its layout params against this view's space inside the
 * padding, and centres it. onMeasure stores the resulting child size in mChildSize and onLayout
 * places the child from it, so layout relies on a preceding measure. Children added without params
 * get MATCH_PARENT in both directions.
 */
package com.obvavia.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.obvavia.drawing.Size;

/**
 * SingleViewLayout contains one View.
 */
public class SingleViewLayout extends ViewGroup {

    /**
     * Child size from the last measure pass; onLayout uses it in place of the child's measured
     * size because for EXACTLY modes it holds the computed size.
     */
    private final Size mChildSize = new Size();

    public SingleViewLayout(Context context) {
        super(context);
    }

    public SingleViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Get child of <code>SingleViewLayout</code> view.
     * 
     * @return the child view, or <code>null</code> if there is none
     */
    public View getChildView() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    /**
     * Set child to <code>SingleViewLayout</code> view
     * with the specified layout.
     * Can set <code>null</code> to remove a child.
     * @param childView Can be <code>null</code>
     * @param params layout parameters for the child
     */
    public void setChildView(View childView, ViewGroup.LayoutParams params) {
        // Passing the current child does nothing, and the given params are then ignored as well.
        final View currentChildView = getChildView();
        if (childView != currentChildView) {
            removeAllViews();
            if (childView != null) {
                UIUtil.removeViewFromParent(childView);
                addView(childView, params);
            }
        }
    }

    /**
     * Set child to <code>SingleViewLayout</code> view.
     * Can set <code>null</code> to remove a child.
     * @param childView Can be <code>null</code>
     */
    public void setChildView(View childView) {
        setChildView(childView, generateDefaultLayoutParams());
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childWidth = 0;
        int childHeight = 0;
        final View child = getChildView();
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (child != null) {
            int cW = ViewGroup.LayoutParams.WRAP_CONTENT;
            int cH = ViewGroup.LayoutParams.WRAP_CONTENT;

            final LayoutParams layoutParams = child.getLayoutParams();
            if (layoutParams != null) {
                cW = layoutParams.width;
                cH = layoutParams.height;
            }

            // A fixed size is an explicit pixel value; MATCH_PARENT and WRAP_CONTENT are negative
            // constants.
            final boolean isWidthFixed = cW >= 0;
            final boolean isHeightFixed = cH >= 0;

            int measuredWidth = childWidth;
            int childMeasuredMode_X = MeasureSpec.UNSPECIFIED;

            // A fixed child size is capped at the space left after padding unless the parent spec is
            // unspecified. Example: width 200, padding 10 each side, cW=300 gives an exact 180.
            if (isWidthFixed || widthMode != MeasureSpec.UNSPECIFIED) {
                measuredWidth = widthSize - getPaddingLeft() - getPaddingRight();
                measuredWidth = Math.max(measuredWidth, 0);
                if (isWidthFixed) {
                    measuredWidth = widthMode == MeasureSpec.UNSPECIFIED ? cW : Math.min(measuredWidth, cW);
                    childMeasuredMode_X = MeasureSpec.EXACTLY;
                } else if (cW == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    childMeasuredMode_X = MeasureSpec.AT_MOST;
                } else {
                    childMeasuredMode_X = widthMode;
                }
            }

            int measuredHeight = childHeight;
            int childMeasuredMode_Y = MeasureSpec.UNSPECIFIED;

            if (isHeightFixed || heightMode != MeasureSpec.UNSPECIFIED) {
                measuredHeight = heightSize - getPaddingTop() - getPaddingBottom();
                measuredHeight = Math.max(measuredHeight, 0);
                if (isHeightFixed) {
                    measuredHeight = heightMode == MeasureSpec.UNSPECIFIED ? cH : Math.min(measuredHeight, cH);
                    childMeasuredMode_Y = MeasureSpec.EXACTLY;
                } else if (cH == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    childMeasuredMode_Y = MeasureSpec.AT_MOST;
                } else {
                    childMeasuredMode_Y = heightMode;
                }
            }
            child.measure(MeasureSpec.makeMeasureSpec(measuredWidth, childMeasuredMode_X),
                    MeasureSpec.makeMeasureSpec(measuredHeight, childMeasuredMode_Y));

            // Example: AT_MOST 300, padding 10 on each side, and a wrap-content child measuring
            // 150 give borderWidth 170, so this view takes 170. Under EXACTLY the spec size is
            // kept.
            childWidth = childMeasuredMode_X != MeasureSpec.EXACTLY ? child.getMeasuredWidth() : measuredWidth;
            final int borderWidth = getPaddingLeft() + childWidth + getPaddingRight();
            if (widthMode == MeasureSpec.AT_MOST) {
                widthSize = Math.min(borderWidth, widthSize);
            } else if (widthMode == MeasureSpec.UNSPECIFIED) {
                widthSize = borderWidth;
            }

            childHeight = childMeasuredMode_Y != MeasureSpec.EXACTLY ? child.getMeasuredHeight() : measuredHeight;
            final int borderHeight = getPaddingTop() + childHeight + getPaddingBottom();
            if (heightMode == MeasureSpec.AT_MOST) {
                heightSize = Math.min(borderHeight, heightSize);
            } else if (heightMode == MeasureSpec.UNSPECIFIED) {
                heightSize = borderHeight;
            }
            mChildSize.setTo(childWidth, childHeight);
        } else {
            // With no child, this view is empty unless the parent fixes its size exactly.
            widthSize = widthMode == MeasureSpec.EXACTLY ? widthSize : 0;
            heightSize = heightMode == MeasureSpec.EXACTLY ? heightSize : 0;
        }
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final View child = getChildView();
        if (child != null) {
            final Size childSize = mChildSize;
            int childLeft = getPaddingLeft();
            int childTop = getPaddingTop();

            // Centres the child in the padded area; a child larger than that area gets a negative
            // offset and overflows equally on both sides. Example: width 200, no padding, child
            // 180 gives left 10.
            childLeft += (getWidth() - getPaddingLeft() - getPaddingRight() - childSize.getWidth()) / 2;
            childTop += (getHeight() - getPaddingTop() - getPaddingBottom() - childSize.getHeight()) / 2;
            child.layout(childLeft, childTop, childLeft + childSize.getWidth(), childTop + childSize.getHeight());
        }
    }
}
