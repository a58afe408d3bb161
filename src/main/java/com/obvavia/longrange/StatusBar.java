/*
 * Status bar view holding a single text item; it starts hidden and is visible only while one of
 * its items is visible. setText shows or hides the message item depending on whether the text is
 * blank, then recomputes the bar's own visibility from all items.
 */
package com.obvavia.longrange;

import android.content.Context;
import android.view.View;

import com.obvavia.StringUtil;
import com.obvavia.ui.SingleViewLayout;

public class StatusBar extends SingleViewLayout {

    /**
     * adjustMyVisibility scans this array; for now it holds only the message view.
     */
    private final StatusBarItemView[] mItems;
    private StatusBarItemView mMessageView;

    public StatusBar(Context context) {
        super(context, null, R.attr.statusBarStyle);

        mMessageView = new StatusBarItemView(context);
        mMessageView.setVisibility(View.GONE);
        addView(mMessageView);

        mItems = new StatusBarItemView[] {
                mMessageView,
        };

        setVisibility(View.GONE);

    }

    public void setText(String text) {
        final boolean newShowText = !StringUtil.isNullOrEmpty(text, true);

        // Blank text leaves the old text in place and only hides the item.
        if(newShowText) {
            mMessageView.setText(text);
        }

        // Visibility is only touched when it actually flips, so repeated texts skip the
        // recomputation.
        if(newShowText != isVisible(mMessageView.getVisibility())) {
            mMessageView.setVisibility(visibility(newShowText));
            adjustMyVisibility();
        }
    }

    private void adjustMyVisibility() {
        boolean newVisibility = false;
        // The loop stops at the first visible item, so the bar is shown if any item is visible and
        // hidden (GONE) if none is.
        for (StatusBarItemView itemView : mItems) {
            newVisibility = isVisible(itemView.getVisibility());
            if(newVisibility) {
                break;
            }
        }

        setVisibility(visibility(newVisibility));
    }

    private static boolean isVisible(int visibility) {
        return visibility == VISIBLE;
    }

    private static int visibility(boolean visible) {
        return visible ? VISIBLE : GONE;
    }
}
