/*
 * Shows an array of Item descriptions as buttons that can flow onto several rows. setItems drops
 * all children and builds one Button per ButtonItem, tagging each with its Item so that lookups,
 * enable and show calls, and clicks map a child back to its item, and a click reports the item's
 * key to the OnActionListener. visualiseItem redraws a button's icon and text from its item, its
 * enabled state and the current foreground color, and is re-run when any of these change.
 * onMeasure places visible children into left, right and center flows and stores their positions
 * in layout params that onLayout applies; onLayout also re-applies the toolbar colors from
 * NVUIFunction.
 */
package com.obvavia.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obvavia.AppResourceManager;
import com.obvavia.StringUtil;
import com.obvavia.drawing.AbsLayoutParams;
import com.obvavia.drawing.BitmapUtil;
import com.obvavia.drawing.ColorUtil;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.drawing.Point;
import com.obvavia.drawing.Size;
import com.obvavia.longrange.NVUIFunction;
import com.obvavia.longrange.R;

public class Toolbar extends ViewGroup
{
	public interface OnActionListener
	{
		/**
		 * Receives the key of the item whose button was clicked.
		 */
		void action(int key);
	}
	
	/**
	 * Value holder for one toolbar entry; the key is fixed at construction (0 for the no-argument
	 * form), the position starts as LEFT, and when both an image and an image resource are set,
	 * visualiseItem uses the image.
	 */
	public static class Item
	{
		HorizontalAlignment mPosition = HorizontalAlignment.LEFT;
		private final int mKey;
		private boolean mHideImage;
		private Drawable mImage;
		private int mImageResourceId;
		private String mText;
		private Object mTag;
		
		public Item() 
		{
			mKey = 0;
		}
		
		public Item(int key) 
		{
			mKey = key;
		}
		
		public int getKey()
		{
			return mKey;
		}
		
		public void setImageResource(int imageResId)
		{
			mImageResourceId = imageResId;
		}
		
		public void setImage(Drawable image)
		{
			mImage = image;
		}
		
		public Drawable getImage()
		{
			return mImage;
		}
		
		public int getImageResourceId()
		{
			return mImageResourceId;
		}
		
		public void setText(String text)
		{
			mText = text;
		}
		
		public String getText()
		{
			return mText;
		}
		
		public Object getTag()
		{
			return mTag;
		}
		
		public void setTag(Object tag)
		{
			mTag = tag;
		}
		
		public void setHideImage(boolean hideImage)
		{
			mHideImage = hideImage;
		}
		
		public boolean shouldHideImage()
		{
			return mHideImage;
		}
		
		public void setPosition(HorizontalAlignment position)
		{
			mPosition = position;
		}
		
		public HorizontalAlignment getPosition()
		{
			return mPosition;
		}
	}
	
	/**
	 * The only Item type for which createViewForItem builds a view, so setItems adds no child for
	 * any other item.
	 */
	public static class ButtonItem extends Item
	{
		public ButtonItem(int key)
		{
			super(key);
		}

		public ButtonItem(int key, String text)
		{
			super(key);
			setText(text);
		}

		public ButtonItem(int key, int imageResId)
		{
			super(key);
			setImageResource(imageResId);
		}

		public ButtonItem(int key, int textResId, int imageResId)
		{
			this(key, textResId, imageResId, HorizontalAlignment.LEFT);
		}
		
		public ButtonItem(int key, int textResId, int imageResId, HorizontalAlignment alignment)
		{
			super(key);
			// The text resource is resolved to a string once, here, not at display time.
			setText(AppResourceManager.getString(textResId));
			setImageResource(imageResId);
			setPosition(alignment);
		}
		
		public ButtonItem(int key, String text, int imageResId)
		{
			this(key, text, imageResId, HorizontalAlignment.LEFT);
		}
		
		public ButtonItem(int key, String text, int imageResId, HorizontalAlignment alignment)
		{
			super(key);
			setText(text);
			setImageResource(imageResId);
			setPosition(alignment);
		}
		
		public ButtonItem(int key, String text, Drawable image)
		{
			super(key);
			setText(text);
			setImage(image);
		}
	}
	
	/**
	 * Built with mItemStyle as its default style attribute, so setItemStyle only affects buttons
	 * created after it, that is, by a later setItems.
	 */
	private class Button extends android.widget.Button
	{
		public Button(Context context)
		{
			super(context, null, mItemStyle);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// The pushed background is painted only while enabled and cleared on UP or CANCEL,
			// matching the null background set in createViewForItem; super is still called so
			// clicks are delivered.
			if (isEnabled()) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// When the button is pressed, we show its feedback explicitly
						setBackgroundResource(AppResourceManager.getResourceIdFromAttribute(R.attr.toolbarItemPushedBackground));
						break;
						
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						// Remove the background drawn for showing Button's feedback
						setBackgroundDrawable(null);
						break;
				}
			}
			return super.onTouchEvent(event);
		}
	}
	
	/**
	 * One shared instance serves every button and reads the item from the clicked view's tag; with
	 * no listener set, clicks do nothing.
	 */
	private class ItemClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (mOnActionListener != null) {
				Item item = (Item) v.getTag();
				if (item != null) {
					mOnActionListener.action(item.getKey());
				}
			}
		}
	}

	/**
	 * Null until setItems is called and again after clearItems.
	 */
	private Item[] mItems;
	private HorizontalAlignment mAlignment;
	private int mItemStyle = R.attr.toolbarItem;
	private final Size mCellSpacing = new Size(8, 8);
	private boolean mDisplayText;
	private OnActionListener mOnActionListener;
	private final ItemClickListener mItemClickListener = new ItemClickListener();
	/**
	 * Starts at 0, so a first setBackgroundColor call with 0 changes nothing.
	 */
	private int mCurrentBackground;
	/**
	 * Starts UNDEFINED so the constructor's setForegroundColor call always records the default
	 * color.
	 */
	private int mCurrentForeround = ColorUtil.UNDEFINED;
	/**
	 * Background captured at construction and restored whenever an undefined background color is
	 * set.
	 */
	private final Drawable mDefaultBackground;
	private final int mDefaultForeround; 

	public Toolbar(Context context) 
	{
		this(context, null);
	}
	
	public Toolbar(Context context, AttributeSet attrs) 
	{
		this(context, attrs, R.attr.toolbar);
	}

	public Toolbar(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		mDefaultBackground = getBackground();
		// A throwaway Button is built with the default item style, since mItemStyle has already
		// been initialized at this point, to read its default text color.
		mDefaultForeround = new Button(context).getTextColors().getDefaultColor();
		// No children exist yet, so this only stores the color for later visualiseItem calls.
		setForegroundColor(mDefaultForeround);
	}
	
	public void setItemStyle(int itemStyle)
	{
		mItemStyle = itemStyle;
	}
	
	public void setDisplayText(boolean displayText)
	{
		mDisplayText = displayText;
	}
	
	// Wrap contents lets items flow onto multiple rows
	private boolean mWrapContents = true;
	
	public void setWrapContents(boolean wrapContents)
	{
		mWrapContents = wrapContents;
	}
	
	public void setAlignment(HorizontalAlignment alignment)
	{
		mAlignment = alignment;
	}
	
	public Item findItemByKey(int key)
	{
		Item result = null;
		// mItems is null before setItems or after clearItems, and then no item is found.
		if (mItems == null) {
			return null;
		}
		for (Item item : mItems) {
			if (item.getKey() == key) {
				result = item;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Existing children are removed first, so a second call replaces the buttons and null clears
	 * them; buttons are added in array order, which is the order onMeasure flows them.
	 */
	public void setItems(Item[] items)
	{
		removeAllViews();
		mItems = items;
		if (mItems != null) {
			for (Item item : mItems) {
				View view = createViewForItem(item);
				if (view != null) {
					addView(view);
				}
			}
		}
	}
	
	/**
	 * Matches the item by identity, not key; an item without a button is left unchanged.
	 */
	public void setItemText(Item item, String text)
	{
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			Item chldItem = getViewItem(child);
			if (chldItem == item) {
				chldItem.setText(text);
				visualiseItem(child);
				break;
			}
		}
	}
	
	/**
	 * The button is redrawn only when its state changes, so its icon is reloaded with the disabled
	 * or enabled color attribute.
	 */
	public void enableItem(Item item, boolean enabled)
	{
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			Item chldItem = getViewItem(child);
			if (chldItem == item) {
				if (child.isEnabled() != enabled) {
					child.setEnabled(enabled);
					visualiseItem(child);
				}
				break;
			}
		}
	}
	
	public void enableAllItem(boolean enabled)
	{
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child.isEnabled() != enabled) {
				child.setEnabled(enabled);
				visualiseItem(child);
			}
		}
	}
	
	/**
	 * Visibility values other than VISIBLE, INVISIBLE and GONE are ignored.
	 */
	public void showItem(Item item, int showValue)
	{
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			Item chldItem = getViewItem(child);
			if (chldItem == item) {
				if (showValue == View.VISIBLE || showValue == View.INVISIBLE || showValue == View.GONE)
					child.setVisibility(showValue);
				break;
			}
		}
	}
	
	public void showItem(Item item, boolean shown)
	{
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			Item chldItem = getViewItem(child);
			if (chldItem == item) {
				if (isViewVisible(child) != shown) {
					// Hiding uses GONE, so onMeasure leaves no slot for the item.
					child.setVisibility(shown ? View.VISIBLE : View.GONE);
				}
				break;
			}
		}
	}
	
	/**
	 * Only the first button whose item has this key is changed.
	 */
	public void enableItem(int itemKey, boolean enabled)
	{
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			Item chldItem = getViewItem(child);
			if (chldItem != null && chldItem.getKey() == itemKey) {
				if (child.isEnabled() != enabled) {
					child.setEnabled(enabled);
					visualiseItem(child);
				}
				break;
			}
		}
	}
	
	@Override
	public void setBackgroundColor(int backgroundColor)
	{
		// Only a change from the last applied value is acted on, which keeps repeated calls from
		// onLayout cheap.
		if (backgroundColor != mCurrentBackground) {
			if (ColorUtil.isUndefined(backgroundColor)) {
				super.setBackgroundDrawable(mDefaultBackground);
			}
			else {
				super.setBackgroundColor(backgroundColor);
			}
			mCurrentBackground = backgroundColor;
		}
	}

	public void setForegroundColor(int color)
	{
		// Redraws every button only when the color changes.
		if (color != mCurrentForeround) {
			mCurrentForeround = color;
			int childCount = getChildCount();
			for (int i = 0; i < childCount; i++) {
				visualiseItem(getChildAt(i));
			}
		}
	}
	
	private Item getViewItem(View view)
	{
		// Returns null for untagged children or tags that are not Items.
		return view.getTag() instanceof Item ? (Item) view.getTag() : null;
	}
	
	public void clearItems()
	{
		setItems(null);
	}
	
	private View createViewForItem(Item item)
	{
		View result = null;
		if (item instanceof ButtonItem) {
			Button button = new Button(getContext());
			// The button starts without a background; its touch handler paints the pushed
			// background only while pressed.
			button.setBackgroundDrawable(null);
			button.setOnClickListener(mItemClickListener);
			button.setTag(item);
			button.setGravity(Gravity.CENTER_VERTICAL);
			result = button;
		}
		if (result != null) {
			visualiseItem(result);
		}
		return result;
	}
	
	private void visualiseItem(View view)
	{
		// The tag is cast without a check, so the view must be one created by createViewForItem.
		Item item = (Item) view.getTag();
		boolean enabled = view.isEnabled();
		if (view instanceof Button) {
			Button button = (Button) view;
			// Padding is reset here and set to 5 below only when text is shown.
			button.setCompoundDrawablePadding(0);
			Drawable icon = item.getImage();
			// An explicit drawable wins; otherwise the resource is loaded with the enabled or
			// disabled icon color attribute.
			if (icon == null && item.getImageResourceId() != 0) {
				int iconColorAttr = enabled ? R.attr.toolbarIconColor : R.attr.toolbarDisabledIconColor;
				icon = AppResourceManager.getDrawable(item.getImageResourceId(), iconColorAttr);
			}
			if (icon != null && !item.shouldHideImage()) {
				// With a defined foreground color the icon is recolored through
				// BitmapUtil.monochrome, which is done only for BitmapDrawable icons.
				if (!ColorUtil.isUndefined(mCurrentForeround)) {
					if (icon instanceof BitmapDrawable) {
						button.setCompoundDrawablesWithIntrinsicBounds(BitmapUtil.monochrome((BitmapDrawable) icon, mCurrentForeround), null, null, null);
					}
				}
				else {
					button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
				}
			}
			// Text is shown when text display is on, when there is no icon, or when the image is
			// hidden; text that StringUtil.isNullOrEmpty rejects leaves the button's text
			// unchanged.
			if ((mDisplayText || icon == null || item.shouldHideImage())) {
				String str = item.getText();
				if (!StringUtil.isNullOrEmpty(str, true)) {
					button.setText(str);
					button.setCompoundDrawablePadding(5);
					if (!ColorUtil.isUndefined(mCurrentForeround)) {
						button.setTextColor(mCurrentForeround);
					}
					else {
						button.setTextColor(mDefaultForeround);
					}
				}
			}
		}
	}
	
	public Item[] getItems()
	{
		return mItems;
	}
	
	public void setOnActionListener(OnActionListener listener)
	{
		mOnActionListener = listener;
	}
	
	private static boolean isViewVisible(View view)
	{
		return view.getVisibility() == View.VISIBLE;
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		Size viewSize = Size.fromMeasureSpec(widthMeasureSpec, heightMeasureSpec);
		int maxWidth = 0;
		int maxHeight = 0;
		int lineY = 0;
		// Three cursors track each row: the left flow grows right from a 5-pixel margin, the right
		// flow grows left from width minus 5, and the center flow grows outward from the middle.
		int lineRightX = viewSize.getWidth() - 5;
		int lineLeftX = 5;
		int lineCenterX = viewSize.getWidth() / 2;
		int childCount = getChildCount();
		int firstCenterIndex = 0;
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			Item item = getViewItem(child);
			boolean visible = isViewVisible(child);
			// Result alignment can be specified manually or taken from
			// the item's alignment
			HorizontalAlignment alignment = mAlignment;
			// A toolbar alignment, when set, is written into each item's position and stays there
			// after it is cleared.
			if (alignment != null) {
				item.setPosition(alignment);
			}
			if (visible) {
				// A spec of 0 is UNSPECIFIED, so each button takes its preferred size whatever the
				// toolbar width.
				child.measure(0, 0);
				boolean newLine = false;
				if (mWrapContents) {
					if (item.getPosition() == HorizontalAlignment.LEFT) {
						// Wraps only if the item is not the first on its row; with width 300,
						// cursor 250 and a 60-wide child, 310 is at least 300, so a new row
						// starts.
						if (lineLeftX > 5 && lineLeftX + child.getMeasuredWidth() >= viewSize.getWidth()) {
							// Child aligned to left overflow its right margin, go to the next line
							newLine = true;
						}
					}
					else if (item.getPosition() == HorizontalAlignment.RIGHT) {
						if (lineRightX < viewSize.getWidth() - 5 && lineRightX - child.getMeasuredWidth() <= 0) {
							// Child aligned to right overflow its left margin, go to the next line
							newLine = true;
						}
					}
					else if (item.getPosition() == HorizontalAlignment.CENTER) {
						if (lineCenterX < viewSize.getWidth() / 2 && lineCenterX - child.getMeasuredWidth() /2 <= 0) {
							// Child aligned to center overflow its left margin, go to the next line
							newLine = true;
						}
					}
				}
				if (newLine) {
					// The new row starts below the lowest bottom so far plus the 8-pixel spacing;
					// only the cursor for this item's alignment is reset.
					lineY = maxHeight + mCellSpacing.getHeight();
					if (item.getPosition() == HorizontalAlignment.LEFT) {
						// Move to the next line
						lineLeftX = 5;
					}
					else if (item.getPosition() == HorizontalAlignment.RIGHT) {
						// Move to the next line
						lineRightX = viewSize.getWidth() - 5;
					}
					else if (item.getPosition() == HorizontalAlignment.CENTER) {
						lineCenterX = viewSize.getWidth() / 2;
						// Index of the first item of the new line
						firstCenterIndex = i;
					}
				}
				if (item.getPosition() == HorizontalAlignment.LEFT) {
					Point topLeft = new Point(lineLeftX, lineY);
					AbsLayoutParams.setViewLayoutParamsUsingMeasuredSize(child, topLeft);
					// The cursor advances by the child width plus spacing, and maxWidth tracks
					// that right edge, trailing spacing included.
					lineLeftX += child.getMeasuredWidth() + mCellSpacing.getWidth();
					maxWidth = Math.max(maxWidth, lineLeftX);
				}
				else if (item.getPosition() == HorizontalAlignment.RIGHT) {
					// With width 300, cursor 295 and a 40-wide child, the child starts at 255, the
					// cursor moves to 247 and maxWidth becomes at least 53.
					int left = lineRightX - child.getMeasuredWidth();
					Point topLeft = new Point(left, lineY);
					AbsLayoutParams.setViewLayoutParamsUsingMeasuredSize(child, topLeft);
					lineRightX = left - mCellSpacing.getWidth();
					maxWidth = Math.max(maxWidth, viewSize.getWidth() - lineRightX);
				}
				else if (item.getPosition() == HorizontalAlignment.CENTER) {
					// Each centered child moves the row start left by half its width plus spacing,
					// and all visible centered children from firstCenterIndex are re-placed from
					// there; width 300 with children 40 and 60 gives starts 126 and then 92,
					// placing them at 92 and 140.
					lineCenterX = lineCenterX - (child.getMeasuredWidth() + mCellSpacing.getWidth()) / 2;
					maxWidth = Math.max(maxWidth, viewSize.getWidth() - lineCenterX - lineCenterX);
					int posX = lineCenterX;
					for (int cIndex = firstCenterIndex; cIndex < childCount; cIndex++) {
						View centeredChild = getChildAt(cIndex);
						Item centeredItem = getViewItem(centeredChild);
						if (isViewVisible(centeredChild) && centeredItem.getPosition() == HorizontalAlignment.CENTER) {
							Point topLeft = new Point(posX, lineY);
							AbsLayoutParams.setViewLayoutParamsUsingMeasuredSize(centeredChild, topLeft);
							posX += centeredChild.getMeasuredWidth() + mCellSpacing.getWidth();
						}
					}
				}
				// Height follows the lowest child bottom across all rows.
				maxHeight = Math.max(maxHeight, lineY + child.getMeasuredHeight());
			}
		}
		// EXACTLY takes the spec width, AT_MOST caps the flow width at it, and any other mode
		// keeps the flow width.
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		if (widthMode == MeasureSpec.EXACTLY) {
			maxWidth = viewSize.getWidth();
		}
		else if (widthMode == MeasureSpec.AT_MOST) {
			maxWidth = Math.min(maxWidth, viewSize.getWidth());
		}
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode == MeasureSpec.EXACTLY) {
			maxHeight = viewSize.getHeight();
		}
		else if (heightMode == MeasureSpec.AT_MOST) {
			maxHeight = Math.min(maxHeight, viewSize.getHeight());
		}
		setMeasuredDimension(maxWidth, maxHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (isViewVisible(child)) {
				AbsLayoutParams.layoutViewWithCurrentParams(child);
			}
		}
		// Colors are re-read from NVUIFunction on every layout; both setters ignore unchanged
		// values.
		setBackgroundColor(NVUIFunction.toolbarBackgroundColor());
		setForegroundColor(NVUIFunction.toolbarForegroundColor());
	}	
}
