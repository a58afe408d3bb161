package com.obvavia.ui;

import android.graphics.drawable.Drawable;

import com.obvavia.AppResourceManager;
import com.obvavia.drawing.AppImageResourceManager;

/**
 * An action of a view controller, shown on the action bar or the actions toolbar. Built like
 * Toolbar.ButtonItem: a text or text resource, and an icon resource or drawable.
 */
public class ActionItem
{
	public enum Placement
	{
		SHOW_AS_ACTION_ALWAYS, SHOW_AS_ACTION_IF_ROOM, SHOW_IN_OVERFLOW_AREA
	}

	private final int mID;
	private String mText;
	/**
	 * 0 means no icon resource; only the resource constructors set it.
	 */
	private int mIconResourceId;
	private Drawable mIconDrawable;
	private boolean mVisible = true;
	private boolean mEnabled = true;
	/**
	 * Defaults: visible, enabled, and shown on the bar when there is room.
	 */
	private Placement mPlacement = Placement.SHOW_AS_ACTION_IF_ROOM;

	public ActionItem(int id, int titleResId)
	{
		mID = id;
		// The title is resolved once here, so a later resource change does not update it.
		mText = AppResourceManager.getString(titleResId);
	}

	public ActionItem(int id, int titleResId, int iconResId)
	{
		this(id, titleResId);
		mIconResourceId = iconResId;
	}

	public ActionItem(int id, String title, int iconResId)
	{
		mID = id;
		mText = title;
		mIconResourceId = iconResId;
	}

	/**
	 * The resource id stays 0, so getEffectiveDrawable returns this drawable.
	 */
	public ActionItem(int id, String title, Drawable icon)
	{
		mID = id;
		mText = title;
		mIconDrawable = icon;
	}

	public int getID()
	{
		return mID;
	}

	public String getText()
	{
		return mText;
	}

	public boolean isVisible()
	{
		return mVisible;
	}

	/**
	 * Package-private: visibility and enabling are changed through ActionItemList by id.
	 */
	void setVisible(boolean visible)
	{
		mVisible = visible;
	}

	public boolean isEnabled()
	{
		return mEnabled;
	}

	void setEnabled(boolean enabled)
	{
		mEnabled = enabled;
	}

	public Drawable getIconDrawable()
	{
		return mIconDrawable;
	}

	public void setIconDrawable(Drawable icon)
	{
		mIconDrawable = icon;
	}

	public int getIconResourceId()
	{
		return mIconResourceId;
	}

	/**
	 * The explicit drawable, else the icon resource tinted with the colour of the given attribute.
	 */
	public Drawable getEffectiveDrawable(int colorAttr)
	{
		// With neither a drawable nor a resource id this returns null.
		if (mIconDrawable != null || mIconResourceId == 0)
			return mIconDrawable;
		return AppImageResourceManager.getDrawable(mIconResourceId, colorAttr);
	}

	public Placement getPlacement()
	{
		return mPlacement;
	}

	public void setPlacement(Placement placement)
	{
		mPlacement = placement;
	}
}
