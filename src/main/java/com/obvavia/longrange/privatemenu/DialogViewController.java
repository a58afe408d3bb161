/*
 * Base class for private-menu editing dialogs. When a subclass returns true from
 * onEnableAdvancedOptionsEditing, it adds a gear button after the subclass's toolbar items.
 * onAction opens an options editor for that button and, when the editor is dismissed, copies its
 * result into mAdvancedOptions for the subclass to read. Subclasses that override onAction must
 * call super for the gear button to work.
 */
package com.obvavia.longrange.privatemenu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvavia.EventInfo;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.longrange.R;
import com.obvavia.ui.Toolbar;
import com.obvavia.ui.ViewController;

public abstract class DialogViewController extends
		com.obvavia.longrange.DialogViewController 
{
	public DialogViewController() 
	{
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) 
	{
		View rootView = super.onCreateView(inflater, container);
		
		// The gear is placed last, on the right. Nothing is added when the subclass supplies no
		// toolbar items.
		if( onEnableAdvancedOptionsEditing())
		{
			Toolbar.ButtonItem[] items = getToolbarItems();
			if( items != null )
			{
				Toolbar.ButtonItem[] allItems = new Toolbar.ButtonItem[items.length+1];
				System.arraycopy(items, 0, allItems, 0, items.length);
				allItems[allItems.length-1] = new Toolbar.ButtonItem( ACTION_ADVANCED_OPTIONS, "", R.drawable.gear, HorizontalAlignment.RIGHT );
				setToolbarItems( allItems );
			}
		}
	    return rootView;
	}
	
	protected abstract boolean onEnableAdvancedOptionsEditing();

	@Override
	protected void onAction(int tag) 
	{
		if( tag == ACTION_ADVANCED_OPTIONS )
		{
			final AdvancedOptionsEditingViewController vc = 
				new AdvancedOptionsEditingViewController(mAdvancedOptions);
			vc.showViewControllerAsDialog();
			vc.setOnDismissListener( new ViewController.OnDismissListener() 
			{
				@Override
				public void onDismiss(ViewController controller, EventInfo info) 
				{
					// The options are copied back only when the editor is dismissed, replacing the
					// object the editor was given.
					mAdvancedOptions = vc.getAdvancedOptions();
				}
			});
		}
	}
	
	/**
	 * Tag 0 is kept apart from the subclasses' action tags 1 and 2.
	 */
	private final int ACTION_ADVANCED_OPTIONS = 0; 
	protected AdvancedOptionsEditingViewController.AdvancedOptions mAdvancedOptions = new AdvancedOptionsEditingViewController.AdvancedOptions();
}
