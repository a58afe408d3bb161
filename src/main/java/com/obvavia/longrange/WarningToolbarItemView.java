/*
 * A text label styled by warningToolbarItemStyle, showing one string resource.
 */
package com.obvavia.longrange;

import android.content.Context;
import android.widget.TextView;

class WarningToolbarItemView extends TextView {

	public WarningToolbarItemView(Context context, int stringResourceId) {
		super(context, null, R.attr.warningToolbarItemStyle);
		setText(stringResourceId);
	}
}
