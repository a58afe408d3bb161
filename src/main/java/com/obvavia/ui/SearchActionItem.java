/*
 * An ActionItem subtype that adds no fields or overrides; each constructor forwards its arguments
 * unchanged to the matching ActionItem constructor.
 */
package com.obvavia.ui;

import android.graphics.drawable.Drawable;

public class SearchActionItem extends ActionItem {

    public SearchActionItem(int id, int titleResId, int iconResId) {
        super(id, titleResId, iconResId);
    }

    public SearchActionItem(int id, int title) {
        super(id, title);
    }

    public SearchActionItem(int id, String title, int icon) {
        super(id, title, icon);
    }

    public SearchActionItem(int id, String title, Drawable icon) {
        super(id, title, icon);
    }

}
