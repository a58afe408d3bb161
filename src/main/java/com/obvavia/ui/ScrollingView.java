/*
 * Hosts one child view and scrolls it under the finger by moving this group's own scroll offset,
 * then lets it glide on after release with a decaying momentum runnable. onTouchEvent wraps each
 * event in a TouchEventInfo and hands it to passTouchEvent. That method locks each drag to one
 * axis once a threshold is passed, clamps every step with ensureMovementIsWithinConstraint, and
 * keeps the last step as momentum. After release, ScrollingAnimator replays that momentum through
 * the same clamp and halves it over time until it reaches zero. onMeasure sizes the child and
 * records its rectangle through AbsLayoutParams, and onLayout applies that rectangle.
 */
package com.obvavia.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obvavia.Application;
import com.obvavia.drawing.AbsLayoutParams;
import com.obvavia.drawing.Point;
import com.obvavia.drawing.Size;

import java.util.Date;

/**
 * View implements scrolling of its child view. Only one child view may be added
 * as a direct descendant.
 */
public class ScrollingView extends ViewGroup implements ViewHandlingTouchEvent {

    /**
     * Pixels the finger must travel from the first move sample, along either axis, before a drag
     * scrolls anything and its axis is chosen.
     */
    private static final int FIRST_MOVE_DELTA_THRESHOLD = 30;
    /**
     * One runnable is reused for every momentum frame, so cancelling it by identity in
     * stopScrollingAnimation removes whichever frame is queued.
     */
    private ScrollingAnimator mAnimator = new ScrollingAnimator();
    /**
     * Raw screen position of the drag's first move sample, used only to measure total travel
     * against the threshold; set to -1 once a step has scrolled.
     */
    private int mInitialX;
    private int mInitialY;
    /**
     * Position of the previous move sample; each step is previous minus current, so a finger
     * moving up gives a positive dy and raises scrollY.
     */
    private int mPrevX;
    private int mPrevY;
    /**
     * True once the current drag has actually scrolled; this freezes the axis choice for the rest
     * of the gesture and is what allows momentum on ACTION_UP.
     */
    private boolean mHasMoved;
    /**
     * Whether the current gesture has had its first move sample; it is cleared on down, up and
     * cancel.
     */
    private boolean mIsMoveStarted;
    /**
     * Last scroll step applied by a drag, replayed by ScrollingAnimator; null means there is no
     * momentum.
     */
    private Point mMomentum;
    /**
     * Both disable flags are read only in onMeasure, so they change how the child is measured, not
     * how touches are handled, and take effect at the next measure pass.
     */
    private boolean mScrollingDisabled;
    private boolean mHorizontalScrollingDisabled;

    /**
     * Axis chosen for the current drag; each step scrolls along this axis only.
     */
    private boolean mIsHorizontalScrolling;

    /**
     * Start, in milliseconds, of the current momentum decay interval; 0 makes the next frame start
     * a new interval.
     */
    private long mAnimationTimestamp;

    public ScrollingView(Context context) {
        super(context);
    }

    /**
     * The first child is the scrolled content; this returns null when there is none.
     */
    public View getChildView() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    /**
     * Detaches the new view from any previous parent before adding it; passing the current child
     * does nothing.
     */
    public void setChildView(View childView) {
        final View child = getChildView();
        if (childView != child) {
            removeAllViews();
            UIUtil.removeViewFromParent(childView);
            addView(childView);
        }
    }

    public void disableScrolling(boolean disable) {
        mScrollingDisabled = disable;
    }

    public void disableHorizontalScrolling(boolean disable) {
        mHorizontalScrollingDisabled = disable;
    }

    /**
     * Uses the child's laid-out size, so this reads 0 x 0 before the first layout or with no
     * child.
     */
    public Size getContentSize() {
        final View child = getChildView();
        final int width = child != null ? child.getWidth() : 0;
        final int height = child != null ? child.getHeight() : 0;
        return new Size(width, height);
    }

    /**
     * The visible viewport, i.e. this view's size minus padding, against which the scroll range is
     * clamped.
     */
    public Size getContainerSize() {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        return new Size(w, h);
    }

    public Point getCurrentScrollPosition() {
        return new Point(getScrollX(), getScrollY());
    }

    /**
     * Scroll position at which the content sits at its start edge; the clamp measures the scroll
     * range from this point.
     */
    protected Point getScrollOriginPosition() {
        return new Point(0, 0);
    }

    /**
     * Every scroll step, from a drag or from momentum, passes through here.
     */
    protected void doScroll(int x, int y) {
        scrollBy(x, y);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final View child = getChildView();
        if (child != null) {
            AbsLayoutParams.layoutViewWithCurrentParams(child);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns the consumed state that info holds after passTouchEvent, including its hand-off
        // to the parent, has run.
        TouchEventInfo info = new TouchEventInfo(this, event);
        passTouchEvent(info, true);
        return info.isConsumed();
    }

    /**
     * Clearing mMomentum makes a frame that is already running return early, and the cancel
     * removes the queued frame.
     */
    private void stopScrollingAnimation() {
        mMomentum = null;
        Application.cancelRunOnMainThread(mAnimator);
    }

    /**
     * Clamps offset in place so the scroll position stays between the origin and origin plus
     * content minus viewport. lengthx[0] is the room back toward the origin and lengthx[1] the
     * room toward the far end, floored at 0 when the content is smaller than the viewport.
     * Example: origin 0, content 1000, viewport 400, scrollX 550 gives lengthx {550, 50}, so dx 80
     * becomes 50 and dx -600 becomes -550.
     */
    private void ensureMovementIsWithinConstraint(Point offset) {
        if (offset.getX() != 0 || offset.getY() != 0) {
            final Size csize = getContentSize();
            final Size ssize = getContainerSize();
            final int sw = ssize.getWidth();
            final int sh = ssize.getHeight();
            final int cw = csize.getWidth();
            final int ch = csize.getHeight();
            final Point p = getScrollOriginPosition();
            final int px = p.getX();
            final int py = p.getY();
            final Point current = getCurrentScrollPosition();
            int x = current.getX();
            int y = current.getY();
            int[] lengthx = new int[] { x - px, Math.max(cw - sw - x + px, 0) };
            int[] lengthy = new int[] { y - py, Math.max(ch - sh - y + py, 0) };

            int dx = offset.getX();
            int dy = offset.getY();

            if (dx < 0) {
                dx = -Math.min(-dx, lengthx[0]);
            } else if (dx > 0) {
                dx = Math.min(dx, lengthx[1]);
            }

            if (dy < 0) {
                dy = -Math.min(-dy, lengthy[0]);
            } else if (dy > 0) {
                dy = Math.min(dy, lengthy[1]);
            }

            offset.setTo(dx, dy);
        }
    }

    /**
     * Scrolls the content following the finger and marks in the given info the
     * directions already scrolled by this view, so that ancestors do not scroll
     * along them too. Optionally passes the event on to the parent.
     */
    @Override
    public void passTouchEvent(TouchEventInfo info, boolean passToParent) {
        // Ancestors receive these flags cleared along any axis a descendant has already scrolled,
        // so only the remaining axes may move here.
        boolean allowHScroll = info != null ? info.getAllowHScroll() : true;
        boolean allowVScroll = info != null ? info.getAllowVScroll() : true;
        boolean consumed = false;
        boolean handled = false;
        if (allowHScroll || allowVScroll) {
            final Size ssize = getContainerSize();
            final int sw = ssize.getWidth();
            final int sh = ssize.getHeight();
            final Size csize = getContentSize();
            final int cw = csize.getWidth();
            final int ch = csize.getHeight();
            final Point p = getScrollOriginPosition();
            final int px = p.getX();
            final int py = p.getY();

            // Reacts only when there is something to scroll: the content exceeds the viewport on
            // some axis, or the view is currently displaced from the origin.
            if (cw > sw || ch > sh || getScrollX() != px || getScrollY() != py) {
                MotionEvent event = info.getEvent();
                switch (event.getAction()) {
                // Down is not consumed; it only re-arms the first-move setup for the coming drag.
                case MotionEvent.ACTION_DOWN:
                    mIsMoveStarted = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();
                    // The first move sample starts the drag and stops any running momentum so the
                    // finger takes over.
                    if (!mIsMoveStarted) {
                        mIsMoveStarted = true;
                        mInitialX = x;
                        mInitialY = y;
                        mPrevX = x;
                        mPrevY = y;
                        stopScrollingAnimation();
                    }
                    int dx = mPrevX - x;
                    int dy = mPrevY - y;
                    boolean scrollingToOccur = dx != 0 || dy != 0;
                    // The axis is picked from total travel since the first sample. Example: start
                    // (100,100), now (110,140) gives totalDx 10 and totalDy 40; since 40 reaches
                    // 30, the drag scrolls vertically. Below 30 on both axes, this step scrolls
                    // nothing.
                    if (scrollingToOccur && !mHasMoved) {
                        // Determine scrolling mode between horizontal and vertical
                        // depending on the distance moved so far.
                        final int totalDx = x - mInitialX;
                        final int totalDy = y - mInitialY;
                        if (Math.abs(totalDx) < FIRST_MOVE_DELTA_THRESHOLD
                            && Math.abs(totalDy) < FIRST_MOVE_DELTA_THRESHOLD) {
                            scrollingToOccur = false;
                        } else {
                            mIsHorizontalScrolling = Math.abs(totalDx) >= Math.abs(totalDy);
                        }
                    }
                    // Keeps only the chosen axis; before any drag has scrolled the flag may still
                    // hold the previous gesture's value, but then scrollingToOccur is already
                    // false.
                    dx = mIsHorizontalScrolling ? dx : 0;
                    dy = !mIsHorizontalScrolling ? dy : 0;
                    // Disallowed axes are zeroed and the rest clamped; a step clamped to zero at
                    // an edge is not consumed, so the event is left for ancestors.
                    if (scrollingToOccur) {
                        if (!allowHScroll) {
                            dx = 0;
                        }
                        if (!allowVScroll) {
                            dy = 0;
                        }
                        if (dx != 0 || dy != 0) {
                            Point offset = new Point(dx, dy);
                            ensureMovementIsWithinConstraint(offset);
                            dx = offset.getX();
                            dy = offset.getY();
                        }
                        scrollingToOccur = dx != 0 || dy != 0;
                    }
                    if (scrollingToOccur) {
                        // A scrolled step blocks that axis for ancestors and becomes the new
                        // momentum, so the fling speed reflects only the latest sample delta.
                        doScroll(dx, dy);
                        mHasMoved = true;
                        // Ancestors may not scroll along a direction already
                        // scrolled here.
                        if (dx != 0) {
                            allowHScroll = false;
                        }
                        if (dy != 0) {
                            allowVScroll = false;
                        }
                        mMomentum = null;
                        if (dx != 0 || dy != 0) {
                            mMomentum = new Point(dx, dy);
                        }
                        mInitialX = -1;
                        mInitialY = -1;
                        consumed = true;
                        handled = true;
                    }
                    // The previous position advances even when nothing scrolled, so the step taken
                    // when the threshold is crossed is the last sample delta, not the accumulated
                    // travel.
                    mPrevX = x;
                    mPrevY = y;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Momentum starts only on a real ACTION_UP after an actual scroll, never on
                    // cancel; the zero timestamp begins a fresh decay interval.
                    if (event.getAction() == MotionEvent.ACTION_UP && mHasMoved && mMomentum != null) {
                        mAnimationTimestamp = 0;
                        Application.runOnMainThread(mAnimator, false);
                    }
                    mHasMoved = false;
                    mIsMoveStarted = false;
                    consumed = true;
                    break;
                }
            }

            if (info != null) {
                info.setAllowHScroll(allowHScroll);
                info.setAllowVScroll(allowVScroll);
            }
        }

        if (consumed) {
            info.setConsumed();
        }
        if (handled) {
            info.setHandled();
        }
        // The event goes up to the parent even when consumed here, carrying the narrowed axis
        // flags.
        if (passToParent) {
            info.passToParent(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final View child = getChildView();
        if (child != null) {
            // Without scrolling disabled, the child is measured unbounded along the scrollable
            // axes, or limited to the viewport width when only horizontal scrolling is off. It is
            // then stretched to fill an EXACTLY viewport it falls short of. Example: an exact 400
            // x 300 spec with no padding and a child measuring 250 x 900 remeasures the child at
            // exactly 400 x 900, leaving 600 px of vertical scroll.
            int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
            maxWidth = Math.max(0, maxWidth);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int maxHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
            maxHeight = Math.max(0, maxHeight);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            int childWidth;
            int childHeight;
            if (!mScrollingDisabled) {
                if (mHorizontalScrollingDisabled) {
                    child.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                } else {
                    child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                }
                childWidth = child.getMeasuredWidth();
                childHeight = child.getMeasuredHeight();
                boolean mustRemeasure = false;
                if (widthMode == MeasureSpec.EXACTLY && childWidth < maxWidth) {
                    childWidth = maxWidth;
                    mustRemeasure = true;
                }
                if (heightMode == MeasureSpec.EXACTLY && childHeight < maxHeight) {
                    childHeight = maxHeight;
                    mustRemeasure = true;
                }
                if (mustRemeasure) {
                    child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
                }
            } else {
                // With scrolling disabled, the child simply gets the viewport size under the
                // parent's own modes.
                child.measure(MeasureSpec.makeMeasureSpec(maxWidth, widthMode),
                        MeasureSpec.makeMeasureSpec(maxHeight, heightMode));
                childWidth = child.getMeasuredWidth();
                childHeight = child.getMeasuredHeight();
            }
            // The rectangle stored here, offset by padding, is what onLayout later applies to the
            // child.
            AbsLayoutParams.setViewLayoutParamsToRect(child, getPaddingLeft(), getPaddingTop(), childWidth, childHeight);
            int measuredWidth;
            // This view's own size is capped at the viewport for AT_MOST, fixed for EXACTLY, and
            // takes the child size when the spec is unspecified; padding is added back afterwards.
            if (widthMode == MeasureSpec.AT_MOST) {
                measuredWidth = Math.min(childWidth, maxWidth);
            } else if (widthMode == MeasureSpec.EXACTLY) {
                measuredWidth = maxWidth;
            } else {
                measuredWidth = childWidth;
            }
            int measuredHeight;
            if (heightMode == MeasureSpec.AT_MOST) {
                measuredHeight = Math.min(childHeight, maxHeight);
            } else if (heightMode == MeasureSpec.EXACTLY) {
                measuredHeight = maxHeight;
            } else {
                measuredHeight = childHeight;
            }
            setMeasuredDimension(measuredWidth + getPaddingLeft() + getPaddingRight(), measuredHeight + getPaddingTop()
                    + getPaddingBottom());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops momentum so no further frames scroll a view that has left the window.
        stopScrollingAnimation();
        super.onDetachedFromWindow();
    }

    // Momentum animation for scrolling in touch UI.
    private class ScrollingAnimator implements Runnable {
        /**
         * Each frame clamps the momentum, scrolls by it, halves it once more than 150 ms have
         * passed since the interval began, and reposts itself after 35 ms while it is nonzero.
         * Integer halving ends the glide: 40, 20, 10, 5, 2, 1, 0. Reaching an edge clamps it to
         * zero, and a null momentum, a missing parent or a non-visible state return without
         * reposting, which also ends the animation.
         */
        @Override
        public void run() {
            final long ANIMATION_GENERAL_DLY = 35;
            final long ANIMATION_SINGLE_DLY = 150;
            if (mMomentum == null || getParent() == null || getVisibility() != VISIBLE) {
                return;
            }

            if (mAnimationTimestamp == 0) {
                mAnimationTimestamp = new Date().getTime();
            }
            ensureMovementIsWithinConstraint(mMomentum);
            if (mMomentum.getX() != 0 || mMomentum.getY() != 0) {
                doScroll(mMomentum.getX(), mMomentum.getY());
                final long timestamp = new Date().getTime();
                if (timestamp - mAnimationTimestamp > ANIMATION_SINGLE_DLY) {
                    // Resetting to 0 makes the next frame start the following 150 ms interval from
                    // its own time.
                    mAnimationTimestamp = 0;
                    mMomentum.setTo(mMomentum.getX() / 2, mMomentum.getY() / 2);
                }
                if (mMomentum.getX() != 0 || mMomentum.getY() != 0) {
                    Application.runOnMainThreadWithDelay(mAnimator, ANIMATION_GENERAL_DLY);
                }
            }
        }
    }

}
