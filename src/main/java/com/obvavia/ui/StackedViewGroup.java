/*
 * Keeps its children as a stack whose last child is the top, and normally shows only the topmost
 * child that has not been hidden through enableVisible, making every other child INVISIBLE.
 * addView, removeView, popView, popToRoot and enableVisible all end in showTopVisibleView, which
 * recomputes visibility and requests a new layout. In keep-all-visible mode that recomputation is
 * skipped and enableVisible sets a view's visibility directly. Measuring gives every child the
 * same padded content box, sized from the largest child unless the size is EXACTLY.
 */
package com.obvavia.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.obvavia.drawing.AbsLayoutParams;

import java.util.ArrayList;

public class StackedViewGroup extends ViewGroup
{
	/**
	 * Views that showTopVisibleView skips when it picks the view to show; the contains check in
	 * enableVisible keeps each view in the list at most once.
	 */
	private ArrayList<View> mHiddenViews = new ArrayList<View>();
	private boolean mKeepAllViewsVisible;
	
	public StackedViewGroup(Context context)
	{
		super(context);
	}
	
	public void setKeepAllViewsVisible(boolean value)
	{
		if (mKeepAllViewsVisible != value) {
			mKeepAllViewsVisible = value;
			if (getChildCount() > 0) {
				// The last child is skipped so the top view keeps its current visibility when all
				// views become kept visible.
				for (int i = 0; i < getChildCount() - 1; i++) {
					View chld = getChildAt(i);
					chld.setVisibility(mKeepAllViewsVisible ? View.VISIBLE : View.GONE);
				}
			}
			// Leaving keep-all mode sets the lower children GONE above, but showTopVisibleView
			// then makes each child INVISIBLE and shows the top non-hidden one.
			if (!mKeepAllViewsVisible) {
				showTopVisibleView();
			}
		}
	}
	
	@Override
	public void addView(View child)
	{
		super.addView(child);
		showTopVisibleView();
	}
	
	public boolean isAtRootView()
	{
		return getChildCount() == 1;
	}
	
	public boolean isAtRootViewOrEmpty()
	{
		return getChildCount() <= 1;
	}
	
	@Override
	public void removeView(View child)
	{
		super.removeView(child);
		showTopVisibleView();
	}
	
	public void popView()
	{
		// After the last child is removed, removeView shows the next non-hidden child below it.
		removeView(getTopView());
	}
	
	public void popToRoot()
	{
		if (getChildCount() > 1) {
			// Each removeView recomputes visibility, and the loop stops with one child left, the
			// root.
			while (getChildCount() > 1) {
				removeView(getChildAt(getChildCount() - 1));
			}
		}
	}
	
	public View getTopView()
	{
		View result;
		if (getChildCount() > 0) {
			result = getChildAt(getChildCount() - 1);
		}
		else {
			result = null;
		}
		return result;
	}
	
	/**
	 * Does nothing for a null view; otherwise, in keep-all mode it sets visibility directly, and
	 * in stack mode it updates mHiddenViews and recomputes which view is shown.
	 */
	public void enableVisible(View view, boolean enabled)
	{
		if (view != null) {
			if (mKeepAllViewsVisible) {
				view.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
			}
			else {
				if (enabled) {
					mHiddenViews.remove(view);
				}
				else {
					if (!mHiddenViews.contains(view)) {
						mHiddenViews.add(view);
					}
				}	
				showTopVisibleView();
			}
		}
	}
	
	private void showTopVisibleView()
	{
		if (!mKeepAllViewsVisible) {
			View lastVisible = null;
			// Walks from the top of the stack down, setting each child INVISIBLE and remembering
			// the first one not in mHiddenViews; for children A, B, C with C hidden, B ends up the
			// only visible one, and if all are hidden none is shown.
			for (int i = getChildCount() - 1; i >= 0; i--) {
				View chld = getChildAt(i);
				chld.setVisibility(View.INVISIBLE);
				if (lastVisible == null) {
					if (!mHiddenViews.contains(chld)) {
						lastVisible = chld;
					}
				}
			}
			if (lastVisible != null) {
				lastVisible.setVisibility(View.VISIBLE);
			}
		}
		// A layout is requested in both modes, so keep-all callers also get a new pass.
		requestLayout();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Padding is removed and the result clamped at zero, so a 100-pixel spec with 10 padding
		// on each side leaves 80.
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		maxWidth = Math.max(0, maxWidth);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int maxHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
		maxHeight = Math.max(0, maxHeight);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int childCount = getChildCount();
		int measuredWidth = 0;
		int measuredHeight = 0;
		for (int i = 0; i < childCount; i++) {
			View view = getChildAt(i);
			// Each child gets the parent's mode with the padded size, so an EXACTLY parent forces
			// every child to fill the box.
			view.measure(MeasureSpec.makeMeasureSpec(maxWidth, widthMode), MeasureSpec.makeMeasureSpec(maxHeight, heightMode));
			measuredWidth = Math.max(measuredWidth, view.getMeasuredWidth());
			measuredHeight = Math.max(measuredHeight, view.getMeasuredHeight());
		}
		// AT_MOST shrinks to the widest child but not past the limit (limit 80, widest child 50
		// gives 50); any mode other than AT_MOST and EXACTLY uses the widest child as is.
		if (widthMode == MeasureSpec.AT_MOST) {
			maxWidth =  Math.min(measuredWidth, maxWidth);
		}
		else {
			if (widthMode == MeasureSpec.EXACTLY) {
				// LEAVE THE SIZE AS IS
			}
			else {
				maxWidth = measuredWidth;
			}
		}
		if (heightMode == MeasureSpec.AT_MOST) {
			maxHeight = Math.min(measuredHeight, maxHeight);
		}
		else {
			if (heightMode == MeasureSpec.EXACTLY) {
				// LEAVE THE SIZE AS IS
			}
			else {
				maxHeight = measuredHeight;
			}
		}
		for (int i = 0; i < childCount; i++) {
			// Every child gets the same rectangle at the padding origin with the resolved size, so
			// stacked views fully overlap.
			AbsLayoutParams.setViewLayoutParamsToRect(getChildAt(i), getPaddingLeft(), getPaddingTop(), maxWidth, maxHeight);
		}
		setMeasuredDimension(maxWidth + getPaddingLeft() + getPaddingRight(), maxHeight + getPaddingTop() + getPaddingBottom());
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			// The l, t, r, b bounds are ignored; each child is placed with the layout params
			// stored in onMeasure, so measuring must run first.
			AbsLayoutParams.layoutViewWithCurrentParams(getChildAt(i));
		}
	}
}
