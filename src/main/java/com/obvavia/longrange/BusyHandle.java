package com.obvavia.longrange;

import com.obvavia.ui.ViewController;

/**
 * Handle used to dismiss the busy screen
 */
public class BusyHandle {
    /**
     * The view controller which created this handle
     */
    private final ViewController mAssociatedViewController;
    /**
     * The style of the indicator, can be set to any enum constant from {@link BusyIndicatorStyle}
     */
    private final BusyIndicatorStyle mStyle;
    /**
     * Optional Text to be displayed in the busy screen
     */
    private final String mIndicatorText;

    /**
     * All three values are stored as given, with no null check, and never change afterwards, so
     * the handle describes exactly the busy screen it was created for.
     */
    public BusyHandle(ViewController associatedViewController, BusyIndicatorStyle style, String indicatorText) {
        mAssociatedViewController = associatedViewController;
        mStyle = style;
        mIndicatorText = indicatorText;
    }

    /**
     * Get the view controller which created this handle
     */
    public ViewController getAssociatedViewController() {
        return mAssociatedViewController;
    }

    /**
     * Get style of the busy screen
     */
    public BusyIndicatorStyle getStyle() {
        return mStyle;
    }

    /**
     * Get optional text to display in the busy screen
     */
    public String getIndicatorText() {
        return mIndicatorText;
    }

    /**
     * Dismiss the busy screen
     */
    public void dismiss() {
        // Dismissal goes through SharedUI with this handle, so the handle itself is what
        // identifies which busy screen to close.
        SharedUI.dismissBusyHandle(this);
    }

    /**
     * Design of the busy screen
     */
    public enum BusyIndicatorStyle {
        /**
         * Show a darkened screen with a progress wheel and text.
         */
        BusyIndicatorStyle_DARKSCREEN,
        /**
         * Show only text in a dark bubble with rounded corners. Text is positioned on top of the screen.
         */
        BusyIndicatorStyle_TOPBUBBLE
    }
}
