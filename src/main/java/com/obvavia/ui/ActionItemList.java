package com.obvavia.ui;

import java.util.ArrayList;

/**
 * The actions of a view controller, in the order they are shown. Ids that are not in the list are
 * ignored.
 */
public class ActionItemList
{
	private final ArrayList<ActionItem> mItems = new ArrayList<ActionItem>();

	public ActionItemList()
	{
	}

	/**
	 * Items keep the array's order.
	 */
	public ActionItemList(ActionItem[] items)
	{
		for (ActionItem item : items)
			mItems.add(item);
	}

	public int size()
	{
		return mItems.size();
	}

	public ActionItem get(int index)
	{
		return mItems.get(index);
	}

	public void add(ActionItem item)
	{
		mItems.add(item);
	}

	public ActionItem findItem(int id)
	{
		// With duplicate ids the first match wins.
		for (ActionItem item : mItems)
		{
			if (item.getID() == id)
				return item;
		}
		return null;
	}

	/**
	 * Keeps only the items whose ids are given.
	 */
	public void removeAllBut(int[] ids)
	{
		// Walks backwards so a removal does not shift items still to be checked. An empty ids
		// array removes every item.
		for (int i = mItems.size() - 1; i >= 0; i--)
		{
			boolean keep = false;
			for (int id : ids)
				keep |= mItems.get(i).getID() == id;
			if (!keep)
				mItems.remove(i);
		}
	}

	public void setActionVisible(int id, boolean visible)
	{
		ActionItem item = findItem(id);
		if (item != null)
			item.setVisible(visible);
	}

	public void enableAction(int id, boolean enable)
	{
		ActionItem item = findItem(id);
		if (item != null)
			item.setEnabled(enable);
	}

	public boolean isActionEnabled(int id)
	{
		ActionItem item = findItem(id);
		// An unknown id counts as disabled.
		return item != null && item.isEnabled();
	}
}
