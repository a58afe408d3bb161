package com.obvavia.longrange.forms;

import android.content.Context;

import com.obvavia.EventInfo;
import com.obvavia.longrange.LongList;
import com.obvavia.longrange.NVMenuItem;
import com.obvavia.ui.CommonDialog;
import com.obvavia.ui.DialogInterface;

import java.util.ArrayList;

/**
 * Wrapper around CommonDialog for showing context menus.
 */
public class ContextMenuDialog implements DialogInterface {
	
	/**
	 * Wraps CommonDialog, mapping each button id back to a menu handle.
	 */
	private final CommonDialog mDialog = new CommonDialog();
	private LongList mMenuItems = new LongList();
	private OnDismissListener mOnDismissListener;
	
	public ContextMenuDialog() {
		CommonDialog.OnDismissListener dialogOnDismissListener = new CommonDialog.OnDismissListener() {			
			@Override
			public void onDismiss(CommonDialog dialog, EventInfo eventInfo, CommonDialog.ButtonItem buttonItem) {
				if (mOnDismissListener != null) {
					// 0 is reported when the dialog closes without a valid button.
					long menu = 0;
					
					if (buttonItem != null) {
						final int id = buttonItem.getID();
						
						// Ids outside the list give 0 rather than throwing.
						if (id >= 0 && id < mMenuItems.size()) {
							menu = mMenuItems.get(id);
						}
					}
				
					mOnDismissListener.onDismiss(ContextMenuDialog.this, menu);
				}
			}
		};
		
		mDialog.setDialogStyle(CommonDialog.DialogStyle.POPOVER);
		mDialog.setOnDismissListener(dialogOnDismissListener);		
		mDialog.setButtonsOrientation(CommonDialog.ButtonsOrientation.VERTICAL);
	}
	
	/**
	 * Set listener that will be notified when this ContextMenuDialog is dismissed.
	 * @param onDismissListener Listener that will be notified when this
	 * ContextMenuDialog is dismissed.
	 */
	public void setOnDismissListener(OnDismissListener onDismissListener) {
		mOnDismissListener = onDismissListener;
	}
	
	/**
	 * Set menu handle for menu to be displayed by this ContextMenuDialog.
	 * @param menu Menu handle for menu to be displayed by this ContextMenuDialog.
	 */
	public void setMenu(long menu) {
		// Hidden children get no button and no entry, so ids stay dense over visible items.
		final ArrayList<CommonDialog.ButtonItem> buttonItems = new ArrayList<CommonDialog.ButtonItem>();
		final int childCount = NVMenuItem.getChildCount(menu);
		
		for (int i = 0; i < childCount; ++i) {
			final long child = NVMenuItem.getChildAtIndex(menu, i);
			
			if (!NVMenuItem.isHidden(child)) {				
				// the button id is the item's index in mMenuItems
				buttonItems.add(new CommonDialog.ButtonItem(mMenuItems.size(), NVMenuItem.getText(child)));
				// mMenuItems is never cleared here, so ids keep counting from earlier calls and
				// old handles stay in the list.
				mMenuItems.add(child);
			}
		}
		
		CommonDialog.ButtonItem[] buttonItemsArray = new CommonDialog.ButtonItem[buttonItems.size()];
		mDialog.setButtons(buttonItems.toArray(buttonItemsArray));
	}
	
	/**
	 * Show this ContextMenuDialog.
	 * @param context Context in which the menu is shown.
	 */
	public void show(Context context) {
		mDialog.show(context);
	}
	
	/**
	 * Dismiss the menu.
	 */
	@Override
	public void dismiss() {
		mDialog.dismiss();
	}
	
	/**
	 * Listener that will be notified when ContextMenuDialog is dismissed.
	 */
	public static interface OnDismissListener {
		/**
		 * Fired when ContextMenuDialog is dismissed.
		 * @param contextMenuDialog ContextMenuDialog that is being dismissed.
		 * @param menu Handle to menu that was selected, or 0 if no menu was selected.
		 */
		void onDismiss(ContextMenuDialog contextMenuDialog, long menu);
	}

}
