package com.obvavia.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvavia.AppResourceManager;
import com.obvavia.Application;
import com.obvavia.drawing.Point;
import com.obvavia.longrange.forms.LRContainer;
import com.obvavia.longrange.forms.LRElement;

/**
 * Messages, busy indicators and view helpers shared by the screens.
 */
public class UIUtil
{
	/**
	 * The one overlay shown now, or null. It holds the overlay, not the indicator inside it.
	 */
	private static View mIndicatorView;

	public static void showMessage(int messageId)
	{
		showMessage(AppResourceManager.getString(messageId));
	}

	public static void showMessage(String message)
	{
		CommonDialog.askOK(Application.getMainActivity(), message, null);
	}

	public static void showError(String message)
	{
		showMessage(message);
	}

	/**
	 * Shows the throwable's message, or its name when it has none.
	 */
	public static void showError(Throwable error)
	{
		String message = error.getLocalizedMessage();
		// Throwable.toString gives at least the class name, so the dialog always gets a message
		// even when the throwable has none.
		showMessage(message != null ? message : error.toString());
	}

	public static void removeViewFromParent(View view)
	{
		if (view != null && view.getParent() instanceof ViewGroup)
			((ViewGroup)view.getParent()).removeView(view);
	}

	/**
	 * The topmost container that holds the element.
	 */
	public static LRContainer getRootContainerOfElement(LRElement element)
	{
		LRElement root = null;
		LRElement ancestor = element;
		while (ancestor != null)
		{
			// The step up comes before recording, so the element itself is never the result; an
			// element with no container gives null.
			ancestor = ancestor.getContainingElement();
			if (ancestor != null)
				root = ancestor;
		}
		// A topmost element that is not an LRContainer also gives null.
		return root instanceof LRContainer ? (LRContainer)root : null;
	}

	/**
	 * Converts a point given in the source view's coordinates into the inner view's coordinates.
	 */
	public static Point getLocationInSuperview(View innerView, View sourceView, Point point)
	{
		int[] innerLocation = new int[2];
		int[] sourceLocation = new int[2];
		innerView.getLocationInWindow(innerLocation);
		sourceView.getLocationInWindow(sourceLocation);
		// Shifts by the difference of the two window positions: point (10, 5) in a source at (100,
		// 200), with the inner view at (40, 50), gives (70, 155).
		return new Point(point.getX() + sourceLocation[0] - innerLocation[0], point.getY() + sourceLocation[1] - innerLocation[1]);
	}

	/**
	 * Depth first, the view itself included.
	 */
	public static <T> T findFirstChildOfType(View view, Class<T> type)
	{
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				T found = findFirstChildOfType(group.getChildAt(i), type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Blocks the screen with a spinning indicator in its middle.
	 */
	public static void showActivityIndicatorView()
	{
		showIndicatorView(new ProgressBar(Application.getMainActivity()), Gravity.CENTER);
	}

	/**
	 * Blocks the screen with a bubble at its top that shows the text.
	 */
	public static void showBubbleIndicatorView(String text)
	{
		TextView bubble = new TextView(Application.getMainActivity());
		bubble.setText(text);
		bubble.setPadding(20, 10, 20, 10);
		bubble.setBackgroundColor(0xE0303030);
		bubble.setTextColor(0xFFFFFFFF);
		showIndicatorView(bubble, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
	}

	public static void closeIndicatorView()
	{
		removeViewFromParent(mIndicatorView);
		// With nothing shown this does nothing, so it may be called at any time.
		mIndicatorView = null;
	}

	private static void showIndicatorView(View indicator, int gravity)
	{
		// Closing first keeps at most one overlay; otherwise the earlier one would stay on screen
		// with no reference left to remove it.
		closeIndicatorView();
		FrameLayout overlay = new FrameLayout(Application.getMainActivity());
		// The overlay takes every touch, so the screen under it can't be used while it shows.
		overlay.setClickable(true);
		overlay.addView(indicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
		ViewGroup content = (ViewGroup)Application.getMainActivity().findViewById(android.R.id.content);
		// Added last to the content view, so it draws above the screen and covers all of it.
		content.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mIndicatorView = overlay;
	}
}
