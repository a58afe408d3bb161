/*
 * Moves focus between LRElement form elements by their on-screen position and scrolls the
 * enclosing scroll views so the focused element is visible. moveFocusToNextElement climbs to the
 * outermost container, and nextElementInRoot flattens that tree into candidates and picks the next
 * one from frames in root coordinates. Those frames come from convertCoordinateFromSubToParent,
 * which walks Android view parents. The chosen element then gets focus, and scrollToElement
 * adjusts each ScrollingView ancestor from the innermost outward.
 */
package com.obvavia;

import android.view.View;
import android.view.ViewParent;

import com.obvavia.drawing.Point;
import com.obvavia.drawing.Rectangle;
import com.obvavia.drawing.Size;
import com.obvavia.longrange.forms.LRElement;
import com.obvavia.ui.ScrollingView;

import java.util.ArrayList;

//--------------------------------------------------------------------------------------------------
// Class FocusManager
//--------------------------------------------------------------------------------------------------
public class FocusManager
{
	//----------------------------------------------------------------------------------------------
	// moveFocusToNextElement
	//----------------------------------------------------------------------------------------------
	public static void moveFocusToNextElement(LRElement sourceElement)
	{
		// If the source has no container, root stays null and nothing happens.
		LRElement root = null;
		LRElement ancestor = sourceElement;
		while (ancestor != null) {
			ancestor = ancestor.getContainingElement();
			if (ancestor != null) {
				root = ancestor;
			}
		}

		if (root != null) {
			LRElement nextElement = FocusManager.nextElementInRoot(root, sourceElement);
			if (nextElement != null) {
				// The source element is passed to requestFocus along with the request.
				nextElement.requestFocus(sourceElement);
				FocusManager.scrollToElement(nextElement);
			}
		}
	}

	/**
	 * Scrolls every containing scrolling view so that the element's bound becomes visible.
	 *
	 * @param element the element to scroll to
	 */
	public static void scrollToElement(LRElement element)
	{
		Rectangle elementBound = null;
		LRElement parentElement = null;

		if (element != null)
		{
			elementBound = element.getBound();
			parentElement = element.getContainingElement();

			// elementBound starts in the direct container's coordinates and is re-expressed
			// relative to each next ancestor at the end of the loop.
			while (parentElement != null)
			{
				View innerView = parentElement.getInnerView();
				if (innerView instanceof ScrollingView)
				{
					ScrollingView scrollView = (ScrollingView)innerView;
					int scrollToLeft = elementBound.getLeft();
					int scrollToTop = elementBound.getTop();
					int elementHeight = elementBound.getHeight();

					//Check if scrolling is really needed
					Point scrollOffset = scrollView.getCurrentScrollPosition();
					Size scrollviewSize = scrollView.getContainerSize();

					// Horizontally it scrolls only when the left edge lies outside the visible
					// span, and then aligns that edge to the viewport. With x 0 and width 300, a
					// left of 350 sets x to 350.
					if ( (scrollToLeft < scrollOffset.getX() ||
							scrollToLeft > (scrollOffset.getX() + scrollviewSize.getWidth())))
					{
						scrollOffset.setX(scrollToLeft);
					}

					if (scrollToTop < scrollOffset.getY())
					{
						//Scroll up
						scrollOffset.setY(scrollToTop);
					}
					else if ((scrollToTop + elementHeight) > (scrollOffset.getY() + scrollviewSize.getHeight()))
					{
						//Scroll down
						int difference = (scrollToTop + elementHeight) - (scrollOffset.getY() + scrollviewSize.getHeight()) ;
						scrollOffset.setY(scrollOffset.getY() + difference);
					}
					scrollView.scrollTo(scrollOffset.getX(), scrollOffset.getY());
				}
				// Passes true, so the next ancestor's own scroll offset is not added back.
				elementBound = FocusManager.convertCoordinateFromSubToParent(element, parentElement, true);
				parentElement = parentElement.getContainingElement();
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// putElementsInList
	//----------------------------------------------------------------------------------------------
	private static void putElementsInList(LRElement parentElement, ArrayList<LRElement> list)
	{
		// Depth-first in child order. An element in the next-focus sequence is added and its
		// subtree is skipped; any other element is searched for nested candidates.
		if (parentElement != null && list != null) {

			ArrayList<LRElement> children = parentElement.getSubElements();
			if (children != null && children.size() > 0) {

				int count = children.size();
				for (int i = 0; i < count; i++)
				{
					LRElement element = children.get(i);
					if (element != null) {
						boolean inNextFocusSequence = element.isInNextFocusSequence();
						if (inNextFocusSequence) {
							list.add(element);
						}
						else {
							putElementsInList(element, list);
						}
					}
				}
			}
		}
	}

	/**
	 * Walks up from the element's outer view, adding each ancestor's left and top and subtracting
	 * the scroll offset of any ScrollingView ancestor, including the boundary view, which ends the
	 * walk. It also stops at a parent that is not a View. Width and height are copied unchanged.
	 */
	public static Rectangle convertCoordinateFromSubToParent(LRElement element, LRElement parentElement, boolean ignoreScrollView) {
		Rectangle bound = element.getBound();
		Rectangle result = new Rectangle(bound);
		View parentView = element.getOuterView();
		View boundaryView = parentElement.getOuterView();
		View targetView = null;
		do
		{
			View tempView = null;
			ViewParent parentAsViewParent = parentView.getParent();
			if (parentAsViewParent != null && parentAsViewParent instanceof View)
			{
				tempView = (View)parentAsViewParent;
				int left = tempView.getLeft();
				int top = tempView.getTop();
				int scrollX = 0;
				int scrollY = 0;
				if (tempView != null && tempView instanceof ScrollingView)
				{
					Point currentOffset = ((ScrollingView)(tempView)).getCurrentScrollPosition();
					scrollX = currentOffset.getX();
					scrollY = currentOffset.getY();
				}
				result.setTop(result.getTop() - scrollY + top);
				result.setLeft(result.getLeft() - scrollX + left);
			}
			targetView = tempView;
			parentView = targetView;
		} while (targetView != null && targetView != boundaryView);

		// When the parent's inner view is a ScrollingView and ignoreScrollView is false, its
		// scroll offset is added back and its left and top subtracted, giving coordinates within
		// its scrolled content.
		if (!ignoreScrollView && (parentElement.getInnerView() instanceof ScrollingView))
		{
			ScrollingView scrollView = (ScrollingView)(parentElement.getInnerView());
			Point currentOffset = scrollView.getCurrentScrollPosition();
			result.setTop(result.getTop() + currentOffset.getY() - scrollView.getTop());
			result.setLeft(result.getLeft() + currentOffset.getX() - scrollView.getLeft());
		}

		return result;

	}

	private static LRElement nextElementInRoot(LRElement root, LRElement sourceElement)
	{
		ArrayList<LRElement> focusSequence = new ArrayList<LRElement>();

		FocusManager.putElementsInList(root, focusSequence);

		int count = focusSequence.size();
		LRElement nextElement;
		LRElement nextTopElement;
		LRElement nextLeftElement;

		LRElement nextTopLeftElement;
		Rectangle nextElementFrame;

		// Sentinel frames at Integer.MAX_VALUE make any real candidate compare smaller.
		int maxPosInt = Integer.MAX_VALUE;

		Rectangle sourceFrame = FocusManager.convertCoordinateFromSubToParent(sourceElement, root, true);
		Rectangle nextTopLeftFrame;

		nextTopLeftFrame = new Rectangle(maxPosInt, maxPosInt, 0, 0);

		Rectangle nextLeftFrame = new Rectangle(maxPosInt, maxPosInt, 0, 0);
		Rectangle nextTopFrame = new Rectangle(maxPosInt, maxPosInt, 0, 0);
		nextTopLeftElement = nextTopElement = nextLeftElement = nextElement = null;

		for (int i = 0; i < count; i++) {

			nextElement = focusSequence.get(i);
			nextElementFrame = FocusManager.convertCoordinateFromSubToParent(nextElement, root, true);

			// Same row means a strictly larger left and an exactly equal top; the smallest such
			// left wins.
			if (nextElementFrame.getLeft() > sourceFrame.getLeft() && nextElementFrame.getTop() == sourceFrame.getTop()) {
				if (nextElementFrame.getLeft() < nextLeftFrame.getLeft()) {
					nextLeftElement = nextElement;
					nextLeftFrame = nextElementFrame;
				}
			}

			// Next row means the smallest top strictly below the source's, with ties broken by
			// smaller left. With source top 10 and candidates (top 40, left 50), (40, 20) and (80,
			// 0), the result is (40, 20).
			if (nextElementFrame.getTop() > sourceFrame.getTop() &&
					((nextElementFrame.getTop() == nextTopFrame.getTop() && nextElementFrame.getLeft() < nextTopFrame.getLeft()) ||
							nextElementFrame.getTop() < nextTopFrame.getTop())) {
				nextTopElement = nextElement;
				nextTopFrame = nextElementFrame;
			}

			// The overall top-left candidate is the wraparound choice and may be the source
			// itself.
			if (nextElementFrame.getTop() < nextTopLeftFrame.getTop() ||
					(nextElementFrame.getTop() == nextTopLeftFrame.getTop() && nextElementFrame.getLeft() < nextTopLeftFrame.getLeft())) {
				nextTopLeftElement = nextElement;
				nextTopLeftFrame = nextElementFrame;
			}
		}

		// Priority is the same row to the right, then the next row, then the wrap to top-left;
		// with no candidates the source is returned.
		if (nextLeftElement != null) {
			return nextLeftElement;
		} else if (nextTopElement != null) {
			return nextTopElement;
		} else if (nextTopLeftElement != null) {
			return nextTopLeftElement;
		} else {
			return sourceElement;
		}
	}

}
