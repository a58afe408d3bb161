package com.obvavia.ui;

import android.view.View;

import com.obvavia.Application;
import com.obvavia.EventInfo;
import com.obvavia.drawing.AbsLayoutParams;
import com.obvavia.drawing.Size;

/** Represents a popover on a tablet device. */
public class Popover {
    /** Receives notification when the popover is dismissed */
    public static interface OnDismissListener {
        void onDismiss(Popover popover, EventInfo eventInfo);
    }

    private OnDismissListener mOnDismissListener;
    private View mContentView;
    /**
     * Both sides start at AbsLayoutParams.WRAP_CONTENT, for preferred sizing.
     */
    private final Size mContentSize = new Size(AbsLayoutParams.WRAP_CONTENT, AbsLayoutParams.WRAP_CONTENT);
    private ViewController mPopoverViewController;
    /**
     * Each dismiss call sets this flag again, so suppressing the listener only lasts for the
     * dismissal that asked for it.
     */
    private boolean mInvokingListener = true;

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    /** Shows the popover with the specified view contained inside */
    public void show(View contentView) {
        mContentView = contentView;
        mInvokingListener = true;
        Application.getMainActivity().showPopover(this);
    }

    /** Sets the size of the content view control in pixels.  Use AbsLayoutParams.MATCH_PARENT or AbsLayoutParams.WRAP_CONTENT
     *  to size the view to match the container's size or the view's inherent (preferred) size.
     * @param width The width of the content.
     * @param height The height of the content.
     */
    public void setContentSize(int width, int height) {
        mContentSize.setTo(width, height);
    }

    /** Sets the size of the content view control in pixels.  Use AbsLayoutParams.MATCH_PARENT or AbsLayoutParams.WRAP_CONTENT
     *  to size the view to match the container's size or the view's inherent (preferred) size.
     * @param size The size of the content.
     */
    public void setContentSize(Size size) {
        mContentSize.setTo(size);
    }

    /** Returns a copy of the content size preferred by the client code. */
    public Size getContentSize() {
        return mContentSize.copy();
    }

    /** Dismisses the popover without invoking event listeners */
    public void dismissWithoutListener() {
        mInvokingListener = false;

        // When there is no view controller the popover is not showing, so dismissing does nothing
        // and the flag only matters for the next close.
        if (mPopoverViewController != null) {
            Application.getMainActivity().dismissPopover(this, true);
        }
    }

    /** Dismisses the popover */
    public void dismiss() {
        mInvokingListener = true;

        if (mPopoverViewController != null) {
            Application.getMainActivity().dismissPopover(this, true);
        }
    }

    protected View getContentView() {
        return mContentView;
    }

    protected void setViewController(ViewController viewController) {
        mPopoverViewController = viewController;
    }

    protected ViewController getViewController() {
        return mPopoverViewController;
    }

    /**
     * This is always the last step of a dismissal. It detaches the content so the view can be
     * shown in another parent, and it clears the controller so later dismiss calls do nothing.
     */
    protected void popoverDismissed(boolean programmatic) {
        if (mOnDismissListener != null && mInvokingListener) {
            // A programmatic dismissal is reported as PROGRAMMATIC and any other as
            // USER_INTERACTION.
            mOnDismissListener.onDismiss(this, programmatic ? EventInfo.PROGRAMMATIC : EventInfo.USER_INTERACTION);
        }

        UIUtil.removeViewFromParent(mContentView);
        mContentView = null;
        mPopoverViewController = null;
    }
}
