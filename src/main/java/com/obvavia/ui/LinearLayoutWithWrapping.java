package com.obvavia.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.obvavia.drawing.AbsLayoutParams;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.drawing.Point;
import com.obvavia.drawing.Size;

/** Arranges child controls in a horizontal direction, and wraps controls that do not fit in the available space on to a new line */
public class LinearLayoutWithWrapping extends ViewGroup {
    private boolean mWrapContents = true;
    private HorizontalAlignment mAlignment = HorizontalAlignment.LEFT;
    private final Size mCellSpacing = new Size(8,8);

    public LinearLayoutWithWrapping(Context context) {
        super(context);
    }

    /** Indicates whether contents beyond the container's width should be shown on following lines */
    public void setWrapContents(boolean wrapContents) {
        mWrapContents = wrapContents;
    }

    public void setAlignment(HorizontalAlignment alignment) {
        mAlignment = alignment;
    }

    private static boolean isViewVisible(View v) {
        return v.getVisibility() == VISIBLE;
    }

    /**
     * Positions are worked out here, not in onLayout: each child's x and y are stored in its
     * AbsLayoutParams, and onLayout only applies them.
     */
    @Override
    @SuppressLint("DrawAllocation")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Size availableSize = Size.fromMeasureSpec(widthMeasureSpec, heightMeasureSpec);
        int contentWidth = 0;
        int contentHeight = 0;
        
        int childCount = getChildCount();
        // Lines start at a left margin of 5 and not at the padding; x > 5 below means the line
        // already holds a child.
        int x = 5;
        int y = getPaddingTop();
        
        // The loop runs one step past the last child so the last line can be aligned too.
        for (int alignmentIndex = 0, position = 0; position <= childCount; position ++) {
            // When we're one step beyond the last child we can end the current line.
            boolean finalLine = position == childCount;
            // lastLineWidth is taken before this child is placed, so it includes the trailing cell
            // spacing. For example, two 40-wide children give 5+40+8+40+8 = 101.
            int lastLineWidth = x;
            
            if (!finalLine) {
                View child = getChildAt(position);
                if (isViewVisible(child)) {
                    child.measure(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                    
                    // A child that alone is wider than the space is never wrapped, because the
                    // first child on a line is always placed.
                    if (mWrapContents && x > 5 && x + child.getMeasuredWidth() > availableSize.getWidth()) {
                        // Need to wrap at this point
                        finalLine = true;
                        x = 5;
                        // The new line starts below the tallest child so far plus spacing. For
                        // example, content height 30 and spacing 8 give y = 38.
                        y = contentHeight + mCellSpacing.getHeight();
                    }

                    // Place the child at the current (x,y)
                    AbsLayoutParams.setViewLayoutParamsUsingMeasuredSize(child, new Point(x, y));

                    contentWidth = Math.max(contentWidth, x + child.getMeasuredWidth());
                    contentHeight = Math.max(contentHeight, y + child.getMeasuredHeight());
                    x = x + child.getMeasuredWidth() + mCellSpacing.getWidth();
                }
            }

            // When a wrap occurs, the index range goes up to the child that wrapped, but that
            // child has not been shifted yet because it is on the new line.
            if (finalLine && mAlignment != HorizontalAlignment.LEFT) {
                // Need to adjust alignment of all children in previous line
                int offset = availableSize.getWidth() - lastLineWidth;

                if (mAlignment == HorizontalAlignment.CENTER) {
                    // Centering uses half the spare width. For example, a 200 wide space and a
                    // line width of 101 give an offset of 49.
                    offset /= 2;
                }

                for (int i = alignmentIndex; i < position; i++) {
                    View child = getChildAt(i);
                    if (isViewVisible(child)) {
                        AbsLayoutParams p = (AbsLayoutParams)getChildAt(i).getLayoutParams();
                        p.x += offset;
                    }
                }

                alignmentIndex = position;
            }
        }
        
	    // Work out how big we've been given based on width
        int returnWidth = contentWidth;
        int returnHeight = contentHeight;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            returnWidth = availableSize.getWidth();
        } else if (widthMode == MeasureSpec.AT_MOST) {
            if (contentWidth < availableSize.getWidth()) {
                // We've got more room than we need, so support aligning.
                if (mAlignment != HorizontalAlignment.LEFT) {
                    // In AT_MOST mode centred items are moved left by half the spare width, and other
                    // aligned items by the spare width less the trailing spacing, since the view
                    // shrinks to its content width.
                    int offset = (availableSize.getWidth() - contentWidth) / 2;
                    if (mAlignment != HorizontalAlignment.CENTER) {
                        offset = availableSize.getWidth() - contentWidth - mCellSpacing.getWidth();
                    }
                    // Move items to the left by the amount worked out above
                    for (int i = 0; i < childCount; i++) {
                        View child = getChildAt(i);
                        if (isViewVisible(child)) {
                            AbsLayoutParams p = (AbsLayoutParams)getChildAt(i).getLayoutParams();
                            p.x -= offset;
                        }
                    }
                }
            }
            else {
                returnWidth = availableSize.getWidth();
            }
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            returnHeight = availableSize.getHeight();
        } else if (heightMode == MeasureSpec.AT_MOST) {
            // Content taller than the height allowed by AT_MOST is clipped to the limit.
            returnHeight = Math.min(contentHeight, availableSize.getHeight());
        }

        setMeasuredDimension(returnWidth, returnHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            if (isViewVisible(child)) {
                AbsLayoutParams.layoutViewWithCurrentParams(child);
            }
        }
    }
}
