package com.obvavia.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

/**
 * A view that takes part in touch handling along its parent chain: each view handles the event,
 * then passes it on to the nearest ancestor that also implements this interface.
 */
public interface ViewHandlingTouchEvent
{
	void passTouchEvent(TouchEventInfo info, boolean passToParent);

	class TouchEventInfo
	{
		private final View mSource;
		private final MotionEvent mEvent;
		private boolean mConsumed;
		/**
		 * A count, not a flag, so a view can compare getHandledCount before and after passing the
		 * event on.
		 */
		private int mHandledCount;
		private boolean mAllowHScroll = true;
		private boolean mAllowVScroll = true;

		public TouchEventInfo(View source, MotionEvent event)
		{
			mSource = source;
			mEvent = event;
		}

		public MotionEvent getEvent()
		{
			return mEvent;
		}

		public int getAction()
		{
			// Masked, so a second finger's down reads as ACTION_POINTER_DOWN, and isActionDown is
			// true only for the first finger.
			return mEvent.getActionMasked();
		}

		public View getSource()
		{
			return mSource;
		}

		public boolean isActionDown()
		{
			return getAction() == MotionEvent.ACTION_DOWN;
		}

		public boolean isActionUp()
		{
			return getAction() == MotionEvent.ACTION_UP;
		}

		public boolean isConsumed()
		{
			return mConsumed;
		}

		public void setConsumed()
		{
			mConsumed = true;
		}

		public boolean isHandled()
		{
			return mHandledCount > 0;
		}

		/**
		 * Each call counts, so a view can tell whether an outer view handled the event meanwhile.
		 */
		public void setHandled()
		{
			mHandledCount++;
		}

		public int getHandledCount()
		{
			return mHandledCount;
		}

		public boolean getAllowHScroll()
		{
			return mAllowHScroll;
		}

		public void setAllowHScroll(boolean allow)
		{
			mAllowHScroll = allow;
		}

		public boolean getAllowVScroll()
		{
			return mAllowVScroll;
		}

		public void setAllowVScroll(boolean allow)
		{
			mAllowVScroll = allow;
		}

		/**
		 * A new monitor for a down event, else null.
		 */
		public TouchSlopMonitor getTouchSlopMonitorIfActionDown()
		{
			// Each call makes a new monitor, so keep the one from the down event to test the later
			// moves.
			return isActionDown() ? new TouchSlopMonitor(this) : null;
		}

		/**
		 * Hands the event to the nearest ancestor of the view that handles touch events.
		 */
		public void passToParent(View from)
		{
			ViewParent parent = from != null ? from.getParent() : null;
			// Plain ViewGroups in between are skipped. When no ancestor implements the interface,
			// the event goes nowhere.
			while (parent != null && !(parent instanceof ViewHandlingTouchEvent))
				parent = parent.getParent();
			if (parent != null)
				((ViewHandlingTouchEvent)parent).passTouchEvent(this, true);
		}
	}

	/**
	 * Tells whether the pointer stays within the touch slop of where it went down.
	 */
	class TouchSlopMonitor
	{
		private final float mDownX;
		private final float mDownY;
		private final int mTouchSlop;

		TouchSlopMonitor(TouchEventInfo downInfo)
		{
			// Raw screen coordinates, so a view that moves or scrolls under the finger does not
			// shift the measure.
			mDownX = downInfo.getEvent().getRawX();
			mDownY = downInfo.getEvent().getRawY();
			mTouchSlop = ViewConfiguration.get(downInfo.getSource().getContext()).getScaledTouchSlop();
		}

		public boolean isInTouchSlop(TouchEventInfo info)
		{
			float dx = info.getEvent().getRawX() - mDownX;
			float dy = info.getEvent().getRawY() - mDownY;
			// Compares squared distances to avoid a square root: with a slop of 8, dx 5 and dy 6
			// give 61, within 64.
			return dx * dx + dy * dy <= (float)mTouchSlop * mTouchSlop;
		}
	}
}
