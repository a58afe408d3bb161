/*
 * Displays console entries held by native code as a scrolling list of colored rows, with actions
 * to clear them or close the screen. onCreateView builds a ConsoleView, and its constructor calls
 * refresh at once. refresh asks getEntriesFromModel for up to 100 entries in ascending order. That
 * method calls the native _getConsoleEntries and turns each three-element Object[] into an Entry.
 * The clean action calls the native clear and then refresh, so it relies on mConsoleView having
 * been set by onCreateView.
 */
package com.obvavia.longrange;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obvavia.ui.ActionItem;
import com.obvavia.ui.ActionItemList;
import com.obvavia.ui.ViewController;

import java.util.ArrayList;

public class DeveloperConsoleViewController extends ViewController {
	// ------------------------------------------------------------------------
	//	Private constants
	// ------------------------------------------------------------------------
	private enum Category {
		/**
		 * Each value is the integer native code returns in an entry's second slot, and fromInteger
		 * maps it back.
		 */
		Category_INFO				(1),
		Category_WARNING			(2),
		Category_ERROR				(3),
		Category_USER				(4);
		
		private final int value;
		private Category(int value) {this.value = value;}
		/**
		 * Maps a native category integer to its constant, so 3 yields Category_ERROR; any integer
		 * outside 1 to 4 yields null.
		 */
		public static Category fromInteger(int x) {
			switch (x) {
				case 1: return Category_INFO;
				case 2: return Category_WARNING;
				case 3: return Category_ERROR;
				case 4: return Category_USER;
			}
			return null;
		}
	}
	
	/**
	 * The value field is passed to _getConsoleEntries as a plain int: 0 for ascending and 1 for
	 * descending.
	 */
	private enum SortOrder {
		SortOrder_ASCENDING			(0),
		SortOrder_DESCENDING		(1);
		
		private final int value;
		
		private SortOrder(int value) {this.value = value;}
	}
	
	/**
	 * Action ids shared by onGetActions and onActionSelected; the two must stay distinct.
	 */
	private static final int ACTION_CLEAN	= 1;
	private static final int ACTION_CLOSE	= 2;
	
	// ------------------------------------------------------------------------
	//	Private data
	// ------------------------------------------------------------------------
	private ConsoleView					mConsoleView;
	/**
	 * Built once in onGetActions and reused on later calls.
	 */
	private ActionItemList				mActions;
	
	// ------------------------------------------------------------------------
	//	Private classes
	// ------------------------------------------------------------------------
	private class Entry {
		private String			text;
		private Category		category;
		private long			timestamp;

		Entry(String text, Category category, long timestamp)	{
			this.timestamp = timestamp;
			this.category = category;
			this.text = text;
		}
		
		public String getText()			{return this.text;}
		public Category getCategory()	{return this.category;}

		@SuppressWarnings("unused")
		public long getTimestamp()		{return this.timestamp;}
	}

	/**
	 * A ScrollView takes a single direct child, so every entry becomes a row in one TableLayout
	 * inside it.
	 */
	private class ConsoleView extends ScrollView {
		private TableLayout tableLayout;
		
		public ConsoleView(Context context) {
            super(context);

            tableLayout = new TableLayout(context);
			this.addView(tableLayout);
			
			// setTitle belongs to the enclosing controller, which this inner class can reach.
			setTitle(R.string.main_main_cmd_openconsole);
			
			// Filling the table in the constructor means the console shows entries as soon as it
			// is created.
			this.refresh();
		}
		
		public void refresh() {
			
			// Emptying the table first stops repeated refreshes, such as the one after clean, from
			// appending duplicate rows.
			this.tableLayout.removeAllViews();
			
			// A null category array reaches native code as a null int array, and 0 is the
			// timestamp bound.
			ArrayList<Entry>	entries	= getEntriesFromModel(
				SortOrder.SortOrder_ASCENDING,	// order,
				100,				// maxCount,
				null,				// categories,
				0);					// greaterThanTimestamp);
			int highlightColor;
			// A single LayoutParams instance is shared by every row's cell, and weight 1.0 lets
			// the text take the row's width.
			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT, 
				TableRow.LayoutParams.WRAP_CONTENT, 
				1.0f);
			for (Entry entry : entries) {
				TableRow row = new TableRow(this.tableLayout.getContext());
				TextView cellText = new TextView(this.tableLayout.getContext());
				cellText.setText(entry.getText());
				cellText.setPadding(20, 5, 0, 5);
				// Together with the next three calls this makes long text wrap onto as many lines
				// as needed instead of being cut or ellipsized.
				cellText.setHorizontallyScrolling(false);
				cellText.setEllipsize(null);
				cellText.setMaxLines(Integer.MAX_VALUE);
				cellText.setSingleLine(false);
				// Colors are ARGB with full alpha: user is green, warning yellow, error red, and
				// info or anything else white.
				switch (entry.getCategory()) {
					case Category_USER:		highlightColor = 0xFF00FF00;	break;
					case Category_WARNING:		highlightColor = 0xFFFFFF00;	break;
					case Category_ERROR:		highlightColor = 0xFFFF0000;	break;
					case Category_INFO:
					default:
						highlightColor = 0xFFFFFFFF;
						break;
				}
				row.setBackgroundColor(highlightColor);
				row.addView(cellText, layoutParams);
				this.tableLayout.addView(row);
			}
		}
	}

	// ------------------------------------------------------------------------
	//	Overriden methods
	// ------------------------------------------------------------------------
	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		// Kept so onActionSelected can refresh the same view after clearing.
		mConsoleView = new ConsoleView(getContext());
		return mConsoleView;
	}
	
    @Override
    protected ActionItemList onGetActions() {
    	// The list is created once; later calls only reset both actions to visible.
    	if (mActions == null) {
    		mActions = new ActionItemList(new ActionItem[] {
				new ActionItem(ACTION_CLEAN, R.string.main_media_cmd_imageannotationclear),
				new ActionItem(ACTION_CLOSE, R.string.main_main_cmd_closemenu)
    		});
    	}
    	mActions.setActionVisible(ACTION_CLEAN, true);
    	mActions.setActionVisible(ACTION_CLOSE, true);
    	return mActions;
    }
	
    @Override
    protected void onActionSelected(ActionItem action) {
		// The native clear must come before refresh so the re-read returns the emptied model.
		if (action.getID() == ACTION_CLEAN) {
			_clearAllConsoleEntries();
			mConsoleView.refresh();
		}
		else if (action.getID() == ACTION_CLOSE) {
			popViewController();
		}
    }
	
	// ------------------------------------------------------------------------
	//	Private methods
	// ------------------------------------------------------------------------
	private ArrayList<Entry> getEntriesFromModel(
		SortOrder			order,
		int					maxCount,
		Category[]			categories,
		long				greaterThanTimestamp) {
		
		// Stays empty when native code returns null or no usable entries.
		ArrayList<Entry>	result = new ArrayList<Entry>();

		int[]	categoryIntegers = null;
		
		// Converts the enum filter into the int values native code expects; a null filter stays
		// null.
		if (categories != null) {
			categoryIntegers = new int[categories.length];
			for (int i = 0; i < categories.length; i++) {
				categoryIntegers[i] = categories[i].value;
			}
		}
		
		Object[] resultFromNative = _getConsoleEntries(
			order.value, maxCount, categoryIntegers, greaterThanTimestamp);
		
		// Null entries, and entries without exactly three elements, are skipped; for example
		// {"Started", 1, 1000L} becomes an INFO entry with timestamp 1000, and a wrong element
		// type throws ClassCastException.
		if (resultFromNative != null) {
			for (Object entry : resultFromNative) {
				Object[] entryData = (Object[])entry;
				if (entryData != null) {
					if (entryData.length == 3) {
						String		text 		= (String)entryData[0];
						Category	category 	= Category.fromInteger((Integer)entryData[1]);
						long 		timestamp	= (Long)entryData[2];
						
						result.add(new Entry(text, category, timestamp));
					}
				}
			}
		}

		return result;
	}

	// ------------------------------------------------------------------------
	//	Native methods
	// ------------------------------------------------------------------------
	private static native void _clearAllConsoleEntries();
	
	/**
	 * Native query behind getEntriesFromModel; order receives SortOrder.value.
	 */
	private static native Object[] _getConsoleEntries(
		int			order,					// SortOrder_ASCENDING or SortOrder_DESCENDING
		int			maxCount,
		int[]		categories,
		long		greaterThanTimestamp);
}
