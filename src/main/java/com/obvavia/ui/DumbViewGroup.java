package com.obvavia.ui;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Container type that only useful for the fact that it does not perform layout of its own.  This allows layout
 * for both the parent container and its child to be done in the desired way, without the intervention of a
 * parent that can't handle certain layout requirements.
 */
public class DumbViewGroup extends ViewGroup {
    public DumbViewGroup(Context context) {
        super(context);
    }

    /**
     * Left empty on purpose, so children keep the positions they already have and this group never
     * moves them.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
