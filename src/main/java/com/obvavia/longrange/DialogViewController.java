/*
 * Abstract base for controllers shown as dialogs. Subclasses supply the toolbar buttons, a title
 * resource, the content view and the action handling. onCreateView stacks toolbar, title and
 * content in a custom ViewGroup and routes toolbar presses to onAction. The container caps its own
 * height at a share of the screen. Its layout gives the toolbar and title their natural heights
 * and hands the content exactly what is left.
 */
package com.obvavia.longrange;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvavia.Application;
import com.obvavia.ui.Toolbar;
import com.obvavia.ui.ViewController;

public abstract class DialogViewController extends ViewController {
    protected abstract Toolbar.ButtonItem[] onGetToolbarItems();
    protected abstract int onGetTitleResId();
    protected abstract View onGetContentView(LayoutInflater inflater);
	protected abstract void onAction(int actionId);
	
	/**
	 * Null until onCreateView, so earlier calls to setToolbarItems only store items and
	 * enableAction does nothing.
	 */
	private Toolbar						mToobar;
	private Toolbar.ButtonItem[] 		mToolBarItems;
	private TextView					mTitle;
	private View						mContent;
	
	/**
	 * Defers the show by posting to the main thread after the given delay.
	 */
	public void showViewControllerAsDialog(long delay) {
		Application.runOnMainThreadWithDelay(new Runnable() {
			@Override
			public void run() {
				showViewControllerAsDialog();
			}
		}, delay);
	}
	
	public void showViewControllerAsDialog() {
		// Hands this controller to the main activity to present as a dialog.
		Application.getMainActivity().showViewControllerAsDialog(this, null, false, false);
	}
	
	public Toolbar.ButtonItem[] getToolbarItems() {
		return mToolBarItems;
	}
	
	/**
	 * A null array is ignored and keeps the previous items; otherwise the toolbar updates at once
	 * if it exists, or picks up the items when onCreateView calls this method.
	 */
	public void setToolbarItems(Toolbar.ButtonItem[] toolBarItems) {
		if (toolBarItems != null) {
			mToolBarItems = toolBarItems;
			if (mToobar != null)
				mToobar.setItems(mToolBarItems);
		}
	}
	
	/**
	 * The enabled state is not stored, so calls made before the view exists are lost.
	 */
	protected void enableAction(int actionID, boolean enabled) {
		if (mToobar != null)
			mToobar.enableItem(actionID, enabled);
	}
	
	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		mToobar = new Toolbar(getContext());
		mToobar.setDisplayText(true);
		mToobar.setOnActionListener(new Toolbar.OnActionListener() {
			@Override
			public void action(int itemID) {
				DialogViewController.this.onAction(itemID);
			}
		});

		// Going through setToolbarItems means a null result from the subclass keeps any items set
		// earlier.
		setToolbarItems(onGetToolbarItems());
		
		mTitle = new TextView(getContext());
		// A resource id of zero or less leaves an empty, unpadded title view, which is still added
		// to the container.
		if (onGetTitleResId() > 0) {
		    mTitle.setText(onGetTitleResId());
		    mTitle.setPadding(0, 20, 0, 20);
		}
		
		mContent	= onGetContentView(inflater);

		DialogViewContainer viewContainer = new DialogViewContainer(getContext());
		viewContainer.setPadding(15, 15, 15, 15);
		viewContainer.addView(mToobar);
		viewContainer.addView(mTitle);
		viewContainer.addView(mContent);
		
		return viewContainer;
	}
	
	private class DialogViewContainer extends ViewGroup {
	    public DialogViewContainer(Context context) {
	        super(context);
	    }
	    
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        /* Do not bother measuring the dimensions of the views, as we will override the measurements anyway and
			* (re)measure once we know dimensions of the container.
	        */

	        int width 	= MeasureSpec.getSize(widthMeasureSpec);
	        // Width is accepted as given; only the height is adjusted.
	        int height	= MeasureSpec.getSize(heightMeasureSpec); 
	        int mode	= MeasureSpec.getMode(heightMeasureSpec);

	        DisplayMetrics displayMetrics = Application.getMainActivity().getResources().getDisplayMetrics();
	        int maximumHeightForScreen;
	    	// Landscape allows 80% of the screen height and portrait 70%, so a 1920-pixel-high
	    	// portrait screen allows 1344.
	    	if (displayMetrics.widthPixels > displayMetrics.heightPixels)
	    		maximumHeightForScreen = displayMetrics.heightPixels * 80 / 100;
	    	else
	    		maximumHeightForScreen = displayMetrics.heightPixels * 70 / 100;
	        
	        // AT_MOST takes the smaller of the parent limit and the cap, UNSPECIFIED takes the
	        // cap, and EXACTLY keeps the parent's size.
	        if (mode == MeasureSpec.AT_MOST) {
	        	height = Math.min(height, maximumHeightForScreen);	        	
	        }
	        else if (mode == MeasureSpec.UNSPECIFIED) {
	            height = maximumHeightForScreen;
	        }
	        setMeasuredDimension(width, height);
	    }
	        
	    protected void onLayout(boolean changed, int l, int t, int r, int b) {
	        /* Our left, top, right and bottom bounds are l,t,r,b relative to our parent, 
			* we need instead to get left,top,right,bottom in our own local coordinate system.
	        */

	        int usableLeft		= this.getPaddingLeft();
	        int usableTop		= this.getPaddingTop();
	        // r - l is this view's own width, so a 600-pixel width with 15 padding on each side
	        // leaves 570 usable.
	        int usableRight		= r - l - this.getPaddingRight();
	        int usableBottom	= b - t - this.getPaddingBottom();
	        int usableWidth		= usableRight - usableLeft;
	        int usableHeight	= usableBottom - usableTop;
	        
	        int widthSpec		= MeasureSpec.makeMeasureSpec(usableWidth, MeasureSpec.EXACTLY);
	        // AT_MOST lets the toolbar and title take their natural heights within the usable
	        // area.
	        int heightSpec		= MeasureSpec.makeMeasureSpec(usableHeight, MeasureSpec.AT_MOST);

	        mToobar.measure(widthSpec, heightSpec);
	        mTitle.measure(widthSpec, heightSpec);

	        mToobar.layout(usableLeft, usableTop, usableRight, usableTop + mToobar.getMeasuredHeight());

	        // Children are stacked downward: toolbar, then title, then content starting below
	        // both.
	        int top = usableTop + mToobar.getMeasuredHeight();
	        mTitle.layout(usableLeft, top, usableRight, top + mTitle.getMeasuredHeight());
	        
	        top += mTitle.getMeasuredHeight();
	        // The content fills exactly the remaining height
	        mContent.measure(widthSpec, MeasureSpec.makeMeasureSpec(usableBottom - top, MeasureSpec.EXACTLY));
	        mContent.layout(usableLeft, top, usableRight, usableBottom);
	        
	    }
	}
}
