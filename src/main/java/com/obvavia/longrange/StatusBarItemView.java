/*
 * TextView styled through the status bar item theme attribute.
 */
package com.obvavia.longrange;

import android.content.Context;
import android.widget.TextView;

class StatusBarItemView extends TextView {
    public StatusBarItemView(Context context) {
        super(context, null, R.attr.statusBarItemStyle);
    }
}
