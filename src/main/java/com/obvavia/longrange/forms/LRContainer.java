/*
 * Hosts child form elements in a scrolling view whose layout is computed by the native peer. On
 * measure, the container's size in dp goes to the peer, which returns the content size followed by
 * optional grid line records; the content size drives scrolling and wrap-content measurement, and
 * grid lines are drawn by a cache of plain views. Children sit in view order sorted by z-index, so
 * higher z-indexes draw on top. For a top-level form, a pending focus request in FormInfo is
 * applied once after the first layout following each visualise, and optional pinch zoom scales the
 * view between 1x and 2x.
 */
package com.obvavia.longrange.forms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.obvavia.Application;
import com.obvavia.drawing.AbsLayoutParams;
import com.obvavia.drawing.Size;
import com.obvavia.ui.ScrollingView;
import com.obvavia.ui.UIUtil;
import com.obvavia.ui.ViewHandlingTouchEvent;

import java.util.ArrayList;
import java.util.Iterator;

public final class LRContainer extends LRElement {
	/**
	 * Created lazily and only for a top-level form; holds a pending focus request.
	 */
	private FormInfo mFormInfo;
	/**
	 * Element that had focus when editing was last finalised, passed to requestFocus when a focus
	 * request is applied.
	 */
	private LRElement mPreviousFocusedElement;
	/**
	 * Flag bit recording whether afterLayout has run since the last visualise.
	 */
	private final int BIT_HASINVOKEDAFTERLAYOUT = 0;

	public FormInfo formInfo() {
		// Non-form containers always get null, so callers must check isTopLevelForm before using
		// the result.
		if (isTopLevelForm()) {
			if (mFormInfo == null) {
				mFormInfo = new FormInfo();
			}
			return mFormInfo;
		}
		else {
			return null;
		}
	}

	// init
	{
		Context context = getContext();
		setInnerView(new ContainerView(context));
	}
	// ViewAccessor
	protected ContainerView view() {
		return (ContainerView) getInnerView();
	}
	@Override
	protected void reflectZIndexOfChild(LRElement element) {
		// Re-adding a child moves its view to the position that matches its new z-index. A child
		// that already lies above every lower z-index and below every higher one keeps its place.
		View childView = element.getOuterView();
		int childIndex = view().indexOfChild(childView);
		for (int i = 0; i < view().getChildCount(); ++i) {
			View otherChildView = view().getChildAt(i);
			if (otherChildView instanceof ElementViewInterface && otherChildView != childView) {
				int otherZIndex = ((ElementViewInterface)otherChildView).getOwner().getZIndex();
				// Example: with z-indexes 1, 5, 3 and the child of z-index 5 at index 1, the view
				// at index 2 has 3 below 5, so the child is detached and addChild re-inserts it at
				// the end, giving 1, 3, 5.
				if (i < childIndex ? otherZIndex > element.getZIndex() : otherZIndex < element.getZIndex()) {
					UIUtil.removeViewFromParent(childView);
					break;
				}
			}
		}
		// A child that was not detached is found in place by addChild, which then only requests a
		// new layout.
		addChild(element);
	}

	public boolean isTopLevelForm() {
		return _isForm(peer());
	}
	public boolean fireOnSizeChange() {
		if (hasPeer()) {
			// Without a peer there is nothing to notify and false is returned.
			return _onSizeChange(peer());
		}
		else {
			return false;
		}
	}
	public void addchild(View view, int left, int top, int right, int bottom) {
		// The rectangle is stored in the view's layout params, which onLayout applies to each
		// child.
		AbsLayoutParams.setViewLayoutParamsToRect(view, left, top, right, bottom);
		view().addView(view);
	}
	public void removechild(View view) {
		view().removeView(view);
	}
	@Override
	public Size calculatePreferredSize(int widthMeasureSpec, int heightMeasureSpec) {
		return null;
	}

	/**
	 * Entries from startIndex on are expected to be Object[] records of five values: start x,
	 * start y, end x and end y in dp, then a colour; records of another length are skipped. The
	 * cache is first resized to one view per entry past startIndex, then each five-value record
	 * lays out the next cached view in order. With a null cache nothing is changed.
	 */
	public static boolean handleGridLinesFromLayoutResult(Object[] layoutResultElements, int startIndex, ViewGroup layoutTarget, ArrayList<View> cachedGridLines) {
		// returns whether something is handled or not.

		boolean hasGridLines = layoutResultElements != null && layoutResultElements.length > startIndex;
		if (cachedGridLines != null) {
			int requiredGridLineCount = hasGridLines ? layoutResultElements.length - startIndex : 0;
			// Example: 3 records and 5 cached views give -2, so the first two cached views are
			// detached and dropped from the cache.
			int gridlineCountToAdd = requiredGridLineCount - cachedGridLines.size();
			if (gridlineCountToAdd > 0) {
				for (int i = 0; i < gridlineCountToAdd; ++i) {
					View gridlineView = new View(layoutTarget.getContext());
					cachedGridLines.add(gridlineView);
					layoutTarget.addView(gridlineView);
				}
			}
			else if (gridlineCountToAdd < 0) {
				// Remove the surplus grid line views from their parent and from the cache.
				int countToRemove = -gridlineCountToAdd;
				for (Iterator<View> i = cachedGridLines.iterator(); i.hasNext() && countToRemove-- > 0;) {
					UIUtil.removeViewFromParent(i.next());
					i.remove();
				}
			}

			// Update grid line layouts
			if (hasGridLines) {
				int cachedIndex = 0;
				boolean hasGridLine = false;
				for (int i = startIndex; i < layoutResultElements.length; ++i) {
					Object[] gridLineInfo = (Object[])layoutResultElements[i];
					if (gridLineInfo.length == 5) {
						// Coordinates arrive in dp and are converted to pixels; the colour is used
						// as given.
						int startPosX	= (int)Application.convertDpToPixel((Integer)gridLineInfo[0]);
						int startPosY	= (int)Application.convertDpToPixel((Integer)gridLineInfo[1]);
						int endPosX		= (int)Application.convertDpToPixel((Integer)gridLineInfo[2]);
						int endPosY		= (int)Application.convertDpToPixel((Integer)gridLineInfo[3]);
						int color		= (Integer)gridLineInfo[4];
						View gridLine = cachedGridLines.get(cachedIndex);
						gridLine.setLayoutParams(AbsLayoutParams.fromBounds(startPosX, startPosY, endPosX, endPosY, null));
						gridLine.setBackgroundColor(color);
						++cachedIndex;
						hasGridLine = true;
					}
				}
				return hasGridLine;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	/**
	 * Inserts the child's view just above the last view whose owner's z-index is not greater than
	 * its own, so equal z-indexes keep insertion order; views that are not element views are
	 * ignored in the search. If this element's view is already a child, nothing moves and only a
	 * relayout and redraw are requested.
	 */
	private void addChild(LRElement element) {
		View childView = element.getOuterView();
		int count = view().getChildCount();
		int zIndex = element.getZIndex();

		boolean isChildInserted = true;
		int targetIndex = -1;
		for (int i = count - 1; i >= 0; --i) {
			View otherChildView = view().getChildAt(i);
			if (otherChildView instanceof ElementViewInterface) {
				ElementViewInterface bridgedOtherChildView = (ElementViewInterface)otherChildView;
				LRElement otherChild = bridgedOtherChildView.getOwner();
				int otherZIndex = otherChild.getZIndex();

				if (element == otherChild && childView == otherChildView && zIndex == otherZIndex) {
					isChildInserted = false;
					break;
				}
			}
		}

		if (isChildInserted) {
			// A view can have only one parent, so it is detached from any previous one before
			// being added.
			if (childView.getParent() != null) {
				UIUtil.removeViewFromParent(childView);
			}

			// Search the view insertion position
			for (int i = count - 1; i >= 0; --i) {
				View otherChildView = view().getChildAt(i);
				if (otherChildView instanceof ElementViewInterface) {
					ElementViewInterface bridgedOtherChildView = (ElementViewInterface)otherChildView;
					LRElement otherChild = bridgedOtherChildView.getOwner();
					int otherZIndex = otherChild.getZIndex();
					if (zIndex >= otherZIndex) {
						targetIndex = i;
						break;
					}
				}
			}

			// Example: z-indexes 1, 3, 7 and a new child with 3: the backward scan stops at index
			// 1, so it goes in at 2, after the existing 3. A child lower than all others gets -1 +
			// 1 = 0.
			int insertIndex = targetIndex + 1;
			if (insertIndex >= count) {
				view().addView(childView);
			}
			else {
				view().addView(childView, insertIndex);
			}
		}
		else {
			view().requestLayout();
			view().invalidate();
		}
	}

	// Events
	@Override
	protected void visualise() {
		super.visualise();
		// Clearing the flag lets the next onLayout call afterLayout once more.
		setFlag(false, BIT_HASINVOKEDAFTERLAYOUT);
	}

	@Override
	protected void afterLayout() {
		super.afterLayout();
		visualiseElementFocus();
	}

	private void visualiseElementFocus() {
		if (isTopLevelForm()) {
            // The request is read and reset in one pass so it is applied only once. formInfo()
            // creates the FormInfo lazily if it does not exist yet.
            FormInfo formInfo = formInfo();
            int focusType = formInfo.focusRequest;
            LRElement targetElement = formInfo.focusRequestTarget;

            formInfo.focusRequest = 0;
            formInfo.focusRequestTarget = null;

			// 1 clears the current focus, 2 and 3 move the focus to the target element.
			switch (focusType) {
			case 1:
				LRElement lostFocusElement = _elementWithFocus(peer());
				if (lostFocusElement != null) {
                    lostFocusElement.getInnerView().clearFocus();
                    lostFocusElement.getOuterView().clearFocus();
				}
				break;
			case 2:
			case 3:
				if (targetElement != null) {
					targetElement.requestFocus(mPreviousFocusedElement);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void finaliseEditing() {
		// Recorded here so a later focus request can tell requestFocus which element had focus.
		mPreviousFocusedElement = _elementWithFocus(peer());
	}

	// UpdatePropertyMethods
	protected void NI_addChild(LRElement element) {
		addChild(element);
	}
	protected void NI_removeChild(LRElement element) {
		View elementView = element.getOuterView();
		// An element without an outer view has nothing to remove.
		if (elementView != null) {
			view().removeView(elementView);
		}
	}

	protected void NI_setAllowZoom(boolean allowZoom) {
		view().setAllowZoom(allowZoom);
	}

	// Inner Class
	private class ContainerView extends ScrollingView {

		/**
		 * Content size in pixels, filled by onMeasure from the layout result, enlarged by padding
		 * and the zoom factor, and returned by getContentSize for scrolling.
		 */
		private final Size mBodySizeForScrollingPurpose = new Size();
		private ArrayList<View> mGridLineCache;
		/**
		 * setPressed and isPressed only store and return this field.
		 */
		private boolean mPressed;
		private ScaleGestureDetector mScaleGestureDetector;
		private boolean mAllowZoom = false;
		private float mScaleFactor = 1.0f;
		private boolean mInScaling = false;

		public ContainerView(Context context) {
			super(context);
		}

		@Override
		public void setPressed(boolean pressed) {
			mPressed = pressed;
		}
		@Override
		public boolean isPressed() {
			return mPressed;
		}

		@Override
		public Size getContentSize() {
			return mBodySizeForScrollingPurpose;
		}

		@SuppressLint("DrawAllocation")
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			Size measuredSize = Size.fromMeasureSpec(widthMeasureSpec, heightMeasureSpec);
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			// A zero-area spec or a missing peer skips the native layout, and the spec size is
			// used as is.
			if (!measuredSize.hasZeroArea() && peer() != 0) {
				int containerWidthInDp = (int)Application.convertPixelToDp(measuredSize.getWidth());
				int containerHeightInDp = (int)Application.convertPixelToDp(measuredSize.getHeight());
				// Entries 0 and 1 hold the content width and height in dp; any later entries are
				// grid line records.
				Object[] layoutResult = _layoutElements(peer(), containerWidthInDp, containerHeightInDp);
				Size bodySize = mBodySizeForScrollingPurpose;
				getContentSizeFromLayoutResult(bodySize, layoutResult);

				int widthInPixel = bodySize.getWidth();
				int heightInPixel = bodySize.getHeight();
				// The cache is created only once a grid line record appears; while it is null
				// handleGridLinesFromLayoutResult does nothing.
				if (layoutResult.length > 2 && mGridLineCache == null) {
					mGridLineCache = new ArrayList<View>();
				}
				handleGridLinesFromLayoutResult(layoutResult, 2, this, mGridLineCache);

				// EXACTLY keeps the spec size, AT_MOST takes the smaller of spec and content, e.g.
				// spec 400 and content 650 gives 400, and UNSPECIFIED takes the content size.
				if (widthMode != MeasureSpec.EXACTLY) {
					measuredSize.setWidth(widthMode == MeasureSpec.AT_MOST
						? Math.min(measuredSize.getWidth(), widthInPixel)
						: widthInPixel);
				}
				if (heightMode != MeasureSpec.EXACTLY) {
					measuredSize.setHeight(heightMode == MeasureSpec.AT_MOST
						? Math.min(measuredSize.getHeight(), heightInPixel)
						: heightInPixel);
				}
				// Padding and zoom are applied after the measured size is chosen, so they enlarge
				// only the scrollable content size.
				applyExtraPaddingToSize(mBodySizeForScrollingPurpose);
				if (mAllowZoom) {
					mBodySizeForScrollingPurpose.setTo(
						(int) (mBodySizeForScrollingPurpose.getWidth() * mScaleFactor),
						(int) (mBodySizeForScrollingPurpose.getHeight() * mScaleFactor) );
				}
			}
			setMeasuredDimension(measuredSize.getWidth(), measuredSize.getHeight());
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			// Children are placed from their stored layout params only once the container has a
			// non-zero measured size.
			if (getMeasuredWidth() != 0 && getMeasuredHeight() != 0) {
				int childCount = getChildCount();
				for (int childIndex = 0; childIndex < childCount; ++childIndex) {
					View child = getChildAt(childIndex);
					AbsLayoutParams.layoutViewWithCurrentParams(child);
				}
			}

			// The flag makes afterLayout run once per visualise even though layout passes repeat.
			if (!isFlagOn(BIT_HASINVOKEDAFTERLAYOUT)) {
				setFlag(true, BIT_HASINVOKEDAFTERLAYOUT);
				afterLayout();
			}

			// ScrollingView normalisation
			{
				Size contentSize = getContentSize();
				Size containerSize = getContainerSize();

				// Pulls the scroll back so the view does not run past the content end, e.g.
				// content width 800, container 500 and scrollX 400 leave 400 unused, delta -100,
				// so scrollX becomes 300; a result below 0, when content is smaller than the
				// container, is clamped to 0.
				int unusedScrollX = contentSize.getWidth() - getScrollX();
				int unusedScrollY = contentSize.getHeight() - getScrollY();
				int deltaX = (unusedScrollX- containerSize.getWidth()) < 0
					? (unusedScrollX- containerSize.getWidth())
					: 0;
				int deltaY = (unusedScrollY - containerSize.getHeight()) < 0
					? (unusedScrollY - containerSize.getHeight())
					: 0;
				if (deltaX != 0 || deltaY != 0) {
					int scrollX = getScrollX() + deltaX;
					int scrollY = getScrollY() + deltaY;
					scrollTo(scrollX < 0 ? 0 : scrollX, scrollY < 0 ? 0 : scrollY);
				}
			}
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			if (mAllowZoom) {
				mScaleGestureDetector.onTouchEvent(ev);
				// While scaling, or with more than one finger down, the event is consumed and
				// children do not see it.
				if (mInScaling || ev.getPointerCount() > 1) {
					return true;
				}
			}
			return super.dispatchTouchEvent(ev);
		}

		@Override
		public void passTouchEvent(ViewHandlingTouchEvent.TouchEventInfo touchEventInfo, boolean callSuper) {
			if (LRContainer.this.getInteractionEnabled()) {
				// Base handling runs with callSuper false and the element's handler gets the
				// caller's flag; nothing happens while interaction is disabled.
				super.passTouchEvent(touchEventInfo, false);
				LRContainer.this.handleTouchEvent(touchEventInfo, callSuper);
			}
		}

		public void setAllowZoom(boolean allowZoom) {
			mAllowZoom = allowZoom;
			if (allowZoom) {
				mScaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						mInScaling = true;
						mScaleFactor *= detector.getScaleFactor();
						// The accumulated factor is clamped to the range 1 to 2, e.g. 1.8 times
						// 1.5 gives 2.7, clamped to 2.
						mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 2.0f));
						setScaleX(mScaleFactor);
						setScaleY(mScaleFactor);
						// Pivot at the top-left corner so zoom grows right and down, matching the
						// scaled content size used for scrolling.
						setPivotX(0);
						setPivotY(0);
						return true;
					}
					@Override
					public boolean onScaleBegin(ScaleGestureDetector detector) {
						mInScaling = true;
						return true;
					}
					@Override
					public void onScaleEnd(ScaleGestureDetector detector) {
						// The relayout remeasures, so the scrollable content size picks up the new
						// factor.
						requestLayout();
						// mInScaling stays set for 500 ms after the gesture, so touches right
						// after the fingers lift are still swallowed instead of reaching children.
						Application.runOnMainThreadWithDelay(new Runnable() {
							@Override
							public void run() {
								mInScaling = false;
							}
						}, 500);
					}
				});
			}
			else {
				mScaleGestureDetector = null;
			}
		}

		//
		// private methods
		//
		private boolean getContentSizeFromLayoutResult(Size contentSizeToFill, Object[] layoutResultInDp) {
			// Null or fewer than two entries leave the size unchanged and return false.
			if (layoutResultInDp != null && layoutResultInDp.length >= 2) {
				contentSizeToFill.setWidth((int)Application.convertDpToPixel((Integer)layoutResultInDp[0]));
				contentSizeToFill.setHeight((int)Application.convertDpToPixel((Integer)layoutResultInDp[1]));
				return true;
			}
			else {
				return false;
			}
		}
	}

	// Inner Classes
	public static class FormInfo {
		/**
		 * 0 means no pending request; visualiseElementFocus acts on 1 to 3 and resets it to 0.
		 */
		public int focusRequest;
		public LRElement focusRequestTarget;
	}

	// Native Methods
	private native boolean _isForm(long peer);
	private native boolean _onSizeChange(long peer);
	private native Object[] _layoutElements(long peer, int width, int height);
	private native LRElement _elementWithFocus(long peer);
}
