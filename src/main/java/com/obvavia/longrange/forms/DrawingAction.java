/*
 * A replayable drawing step that can also release what it holds.
 */
package com.obvavia.longrange.forms;

import android.graphics.Canvas;

	interface DrawingAction
	{
		public void executeAction(Canvas canvas);
		public void discardAction();
	}
