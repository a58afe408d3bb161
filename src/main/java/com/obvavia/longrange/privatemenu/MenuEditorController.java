/*
 * Drives a screen for editing a private menu tree whose nodes are native peer handles (long
 * values), read and changed through MenuModelAdapter and NVPrivateUserMenu. A toolbar sits above a
 * StackedViewGroup of MenuListView pages. Tapping a row that can hold children pushes a page for
 * that submenu, and the toolbar's first button pops it, so _mMenuPeer tracks the menu on the top
 * page. Each row's checkbox feeds the toolbar's move/copy and delete commands, and its edit button
 * opens an editor chosen by the item's type. Every dialog opened here reports its dismissal to one
 * shared handler, which reloads the visible list so changes show up.
 */
package com.obvavia.longrange.privatemenu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvavia.AppResourceManager;
import com.obvavia.Application;
import com.obvavia.Disposable;
import com.obvavia.EventInfo;
import com.obvavia.MultipleReferenceCountedObjectTracker;
import com.obvavia.ReferenceCountedObjectTracker;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.longrange.LongList;
import com.obvavia.longrange.MenuModelAdapter;
import com.obvavia.longrange.NVPrivateUserMenu;
import com.obvavia.longrange.R;
import com.obvavia.ui.ActionItem;
import com.obvavia.ui.ActionItemList;
import com.obvavia.ui.StackedViewGroup;
import com.obvavia.ui.Toolbar;
import com.obvavia.ui.UIUtil;
import com.obvavia.ui.ViewController;

import java.util.ArrayList;

public class MenuEditorController extends ViewController {
	/**
	 * The list on top of the stack; it is reassigned on each push and pop, so toolbar commands and
	 * dialog dismissals act on the level being shown.
	 */
	private MenuListView _mListView;
	private StackedViewGroup _mStackedViewGroup;
	private Toolbar _mToolBar;
	/**
	 * A single instance serves as the row-click listener for every pushed list and as the dismiss
	 * listener for every dialog opened here.
	 */
	private InternalEventHandler _mInternalEventHandler = new InternalEventHandler();
	/**
	 * Starts as the root menu passed in and is reassigned by pushListView and popListView to the
	 * menu on the top page.
	 */
	private long _mMenuPeer;
	/**
	 * Peer of the whole private menu object; it goes to the import and move/copy dialogs instead
	 * of the current submenu.
	 */
	private long _mPrivateUserMenuObjPeer;

	public MenuEditorController(long menuPeer, long privateUserMenuObjPeer) {
		_mMenuPeer = menuPeer;
		_mPrivateUserMenuObjPeer = privateUserMenuObjPeer;
	}

	@Override
	protected View onCreateView(LayoutInflater layoutInflater, ViewGroup vg) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);

		String menuName = MenuModelAdapter.getMenuTitle(_mMenuPeer);
		String buttonName = AppResourceManager.getString(R.string.main_privatemenueditor_cmd_move) + " & "
							+ AppResourceManager.getString(R.string.main_privatemenueditor_cmd_copy);
		_mToolBar = new Toolbar(getContext());
		_mToolBar.setDisplayText(true);
		// Keys 0, 1 and 2 are the values matched in action() and looked up through
		// findItemByKey(0). Key 0 starts with the root title and is relabelled with the current
		// menu's title on every push and pop.
		_mToolBar.setItems(new Toolbar.ButtonItem[] { new Toolbar.ButtonItem(0, menuName, R.drawable.navigation_previous, HorizontalAlignment.LEFT),
				new Toolbar.ButtonItem(1, buttonName, 0, HorizontalAlignment.RIGHT),
				new Toolbar.ButtonItem(2, "", R.drawable.trash_gray, HorizontalAlignment.RIGHT) });
		_mToolBar.setOnActionListener(new Toolbar.OnActionListener() {
			@Override
			public void action(int key) {
				switch(key) {
				case 0:
					// back to previous menu
					popListView();
					break;
				case 1:
					// move & copy
					long[] selectedPeer = _mListView.getSelectedItemPeers();
					if(selectedPeer != null && selectedPeer.length > 0) {
						MenuItemMoveCopyViewController controller =
							new MenuItemMoveCopyViewController(_mPrivateUserMenuObjPeer, _mMenuPeer, selectedPeer);
						controller.setOnDismissListener(_mInternalEventHandler);
						controller.showViewControllerAsDialog();

						UIUtil.showMessage(AppResourceManager.getString(R.string.main_privatemenueditor_message_selectfoldertomove, new String[] { Integer.toString(selectedPeer.length) }));
					} else {
						UIUtil.showMessage(R.string.main_privatemenueditor_message_selectitemtomove);
					}

					break;
				case 2:
					// Delete reuses the same selection check; deleteSelected removes the items
					// from the model and then reloads the list.
					selectedPeer = _mListView.getSelectedItemPeers();
					if(selectedPeer != null && selectedPeer.length > 0) {
						_mListView.deleteSelected();
					} else {
						UIUtil.showMessage(R.string.main_privatemenueditor_message_selectitemtodelete);
					}
					break;
				}
			}
		});

		_mStackedViewGroup = new StackedViewGroup(getContext());
		// The first push places the root list; with only one page on the stack, the back item
		// stays hidden.
		pushListView(_mMenuPeer);

		layout.addView(_mToolBar);
		layout.addView(_mStackedViewGroup);

		return layout;
	}

	@Override
	public void onDestroyView() {
		// Releases the bitmaps tracked by the list currently on top of the stack.
		_mListView.dispose();
	}

	@Override
	protected ActionItemList onGetActions() {
		// Built once and cached in _mActions; later calls return the same list.
		if (_mActions == null) {
			ActionItem[] items = new ActionItem[] { new ActionItem(ACTION_ADD_WEBSITE,  R.string.main_privatemenueditor_cmd_addwebsite),
													new ActionItem(ACTION_ADD_AXES5250_SESSION, R.string.main_privatemenueditor_cmd_addaxessession),
													new ActionItem(ACTION_ADD_OBVAVIA_WAM, R.string.main_privatemenueditor_cmd_addwamsession),
													new ActionItem(ACTION_ADD_OBVAVIA_PAGE, R.string.main_privatemenueditor_cmd_addwebpagesession),
													new ActionItem(ACTION_ADD_FOLDER, R.string.main_privatemenueditor_cmd_addnewfolder),
													new ActionItem(ACTION_ADD_DOCLIB, R.string.main_privatemenueditor_cmd_adddocumentlibrary),
													new ActionItem(ACTION_IMPORT, R.string.main_privatemenueditor_cmd_import),
													new ActionItem(ACTION_EXPORT, R.string.main_privatemenueditor_cmd_export),
													new ActionItem(ACTION_SHOW_SUBMENU, "", android.R.drawable.ic_menu_more)
			};

			_mActions = new ActionItemList(items);

			// setActionStyle does nothing while _mActions is null, so it has to run after the
			// assignment above.
			setActionStyle(Application.getAppContext().getResources().getConfiguration());
		}

		return _mActions;
	}

	@Override
	protected void onConfigurationChanged(Configuration config) {
		setActionStyle(config);
	}

	@Override
	protected void onActionSelected(ActionItem action) {
		// Each add action opens an editor for the current menu with null params, which stands for
		// a new item; showMenuItemEditDialog passes existing params instead. Import takes the
		// whole-menu peer, while export runs directly without a dialog.
		int id = action.getID();
		if(id == ACTION_ADD_WEBSITE) {
			WebsiteEditingViewController controller = new WebsiteEditingViewController(_mMenuPeer, null);
			controller.setOnDismissListener(_mInternalEventHandler);
			controller.showViewControllerAsDialog();
		} else if(id == ACTION_ADD_AXES5250_SESSION) {
			Axes5250EditingViewController controller = new Axes5250EditingViewController(_mMenuPeer, null);
			controller.setOnDismissListener(_mInternalEventHandler);
			controller.showViewControllerAsDialog();
		} else if(id == ACTION_ADD_OBVAVIA_WAM) {
			ObvaviaWAMEditingViewController controller = new ObvaviaWAMEditingViewController(_mMenuPeer, null);
			controller.setOnDismissListener(_mInternalEventHandler);
			controller.showViewControllerAsDialog();
		} else if(id == ACTION_ADD_OBVAVIA_PAGE) {
			ObvaviaPageEditingViewController controller = new ObvaviaPageEditingViewController(_mMenuPeer, null);
			controller.setOnDismissListener(_mInternalEventHandler);
			controller.showViewControllerAsDialog();
		} else if(id == ACTION_ADD_FOLDER) {
			FolderEditingViewController controller = new FolderEditingViewController(_mMenuPeer, null);
			controller.setOnDismissListener(_mInternalEventHandler);
			controller.showViewControllerAsDialog();
		} else if(id == ACTION_ADD_DOCLIB) {
			DocumentLibraryViewController controller = new DocumentLibraryViewController(_mMenuPeer, null);
			controller.setOnDismissListener(_mInternalEventHandler);
			controller.showViewControllerAsDialog();
		} else if(id == ACTION_IMPORT) {
			ImportMenuViewController controller = new ImportMenuViewController(_mPrivateUserMenuObjPeer);
			controller.setOnDismissListener(_mInternalEventHandler);
			controller.showViewControllerAsDialog();
		} else if(id == ACTION_EXPORT) {
			NVPrivateUserMenu.exportMenu(_mMenuPeer);
		} else if(id == ACTION_SHOW_SUBMENU) {
			// send the menu key to invoke the platform menu
			try {
			    // Runs a shell input command to inject a key event; any failure is caught and only
			    // printed.
			    Runtime.getRuntime().exec("input keyevent 82");
			} catch (Exception e) {
			    e.printStackTrace();
			}
		}
	}

	@SuppressLint("NewApi")
	private void setActionStyle(Configuration config) {
		// Every add, import and export action goes to the overflow area. Only the submenu action
		// is set to show always, and its visibility follows
		// needManuallyAddingOverFlowActionItem().
		ActionItem.Placement placement = ActionItem.Placement.SHOW_IN_OVERFLOW_AREA;
		if (_mActions != null) {
			// go through all the actions, and determine if we need to handle the overflow icon manually
			_mActions.findItem(ACTION_ADD_WEBSITE).setPlacement(placement);
			_mActions.findItem(ACTION_ADD_AXES5250_SESSION).setPlacement(placement);
			_mActions.findItem(ACTION_ADD_OBVAVIA_WAM).setPlacement(placement);
			_mActions.findItem(ACTION_ADD_OBVAVIA_PAGE).setPlacement(placement);
			_mActions.findItem(ACTION_ADD_FOLDER).setPlacement(placement);
			_mActions.findItem(ACTION_ADD_DOCLIB).setPlacement(placement);
			_mActions.findItem(ACTION_IMPORT).setPlacement(placement);
			_mActions.findItem(ACTION_EXPORT).setPlacement(placement);

            _mActions.findItem(ACTION_SHOW_SUBMENU).setPlacement(ActionItem.Placement.SHOW_AS_ACTION_ALWAYS);
            
            if(needManuallyAddingOverFlowActionItem()) {
                _mActions.setActionVisible(ACTION_SHOW_SUBMENU, true);
            } else {
                _mActions.setActionVisible(ACTION_SHOW_SUBMENU, false);
            }

			// Asks the host to pick up the new placements and visibility.
			invalidateActions();
		}
	}

	private void pushListView(long menuPeer) {
		// Each push creates a new list; earlier lists stay in the group underneath with their rows
		// and checkbox state, so a pop returns to them.
		_mListView = new MenuListView(getContext(), menuPeer);
		_mListView.setOnItemClickListener(_mInternalEventHandler);
		_mStackedViewGroup.addView(_mListView);

		_mMenuPeer = menuPeer;
		_mToolBar.setItemText(_mToolBar.findItemByKey(0), MenuModelAdapter.getMenuTitle(_mMenuPeer));
		// The back item shows only when more than one page is stacked: root plus one submenu gives
		// a count of 2, so it is shown.
		_mToolBar.showItem(_mToolBar.findItemByKey(0), _mStackedViewGroup.getChildCount() > 1);
	}

	private void popListView() {

		// At the root only one page exists, so nothing is popped and the back item is just kept
		// hidden.
		if (_mStackedViewGroup.getChildCount() > 1) {
			_mStackedViewGroup.popView();
			_mListView = (MenuListView) _mStackedViewGroup.getTopView();
			// update the list view
			_mListView.refresh();

			_mMenuPeer = _mListView.getMenuPeer();
			_mToolBar.setItemText(_mToolBar.findItemByKey(0), MenuModelAdapter.getMenuTitle(_mMenuPeer));
		}

		_mToolBar.showItem(_mToolBar.findItemByKey(0), _mStackedViewGroup.getChildCount() > 1);
	}

	private void showMenuItemEditDialog(long menuPeer) {
		// A null type returns without a dialog. Types are compared case-insensitively, and a type
		// matching none of the branches opens nothing.
		String type = NVPrivateUserMenu.getMenuType(menuPeer);
		if(type == null)
			return;

		Object[] params = NVPrivateUserMenu.getMenuParams(menuPeer);
		ViewController controller = null;
		if(type.equalsIgnoreCase("web")) {
			controller = new WebsiteEditingViewController(menuPeer, params);
			controller.setOnDismissListener(_mInternalEventHandler);
			controller.showViewControllerAsDialog();

		} else if(type.equalsIgnoreCase("axes")) {
			controller = new Axes5250EditingViewController(menuPeer, params);
			controller.setOnDismissListener(_mInternalEventHandler);
			controller.showViewControllerAsDialog();

		} else if(type.equalsIgnoreCase("wam")) {
			controller = new ObvaviaWAMEditingViewController(menuPeer, params);
			controller.setOnDismissListener(_mInternalEventHandler);
			controller.showViewControllerAsDialog();

		} else if(type.equalsIgnoreCase("lansapage")) {
			controller = new ObvaviaPageEditingViewController(menuPeer, params);
			controller.setOnDismissListener(_mInternalEventHandler);
			controller.showViewControllerAsDialog();

		} else if(type.equalsIgnoreCase("folder")) {
			controller = new FolderEditingViewController(menuPeer, params);
			controller.setOnDismissListener(_mInternalEventHandler);
			controller.showViewControllerAsDialog();

		} else if(type.equalsIgnoreCase("doclib")) {
			controller = new DocumentLibraryViewController(menuPeer, params);
			controller.setOnDismissListener(_mInternalEventHandler);
			controller.showViewControllerAsDialog();

		}
	}

	/**
	 * One page of the stack: it lists the visible children of a single menu peer and owns the row
	 * holders and the icon bitmaps fetched for them.
	 */
	public class MenuListView extends ListView implements Disposable {
		private final Adapter _mAdapter;
		/**
		 * Icons fetched through getMenuIcon are registered with this tracker so dispose can
		 * release them all at once.
		 */
		private final ReferenceCountedObjectTracker<Bitmap> _mImageTracker = new MultipleReferenceCountedObjectTracker<Bitmap>();
		/**
		 * Row model shared with Adapter; position i in the list is _items.get(i), except for the
		 * placeholder row shown when the list is empty.
		 */
		private ArrayList<ItemHolder> _items = new ArrayList<ItemHolder>();
		private long _menuPeer;

		public MenuListView(Context context, long menuPeer) {
			super(context, null, R.attr.menuListViewStyle);
			_menuPeer = menuPeer;
			_mAdapter = new Adapter();
			setAdapter(_mAdapter);
			setCacheColorHint(0);
			setFocusable(true);
		}

		public void dispose() {
			_mImageTracker.releaseAllObjects();
		}

		/**
		 * reloadData rebuilds _items from the model, which clears every checkbox state; setting
		 * the adapter again makes the list rebuild its rows.
		 */
		public void refresh() {
			_mAdapter.reloadData();
			setAdapter(_mAdapter);
		}

		public long getMenuPeer() {
			return _menuPeer;
		}

		/**
		 * Collects the peers of checked rows in row order, using the _isChecked flags kept by the
		 * checkbox listeners.
		 */
		public long[] getSelectedItemPeers() {
			LongList menuPeer = new LongList();
			for(int i = 0; i < _items.size(); i++) {
				if(_items.get(i)._isChecked) {
					menuPeer.add(_items.get(i)._menuPeer);
				}
			}

			return menuPeer.toArray();
		}

		/**
		 * For each checked row, scans the model's children by index for the same peer and deletes
		 * it. The i-- keeps the row that shifts into slot i from being skipped: with A and B both
		 * checked, A is removed at i=0, B moves to 0, and i goes to -1 and then back to 0 to check
		 * B.
		 */
		public void deleteSelected() {
			for(int i = 0; i < _items.size(); i++) {
				if(_items.get(i)._isChecked) {
					// Re-read for each row because every deletion shrinks the child list.
					int childCount = MenuModelAdapter.getMenuChildrenCount(_menuPeer);
					for(int j = 0; j < childCount; j++) {
						if(MenuModelAdapter.getMenuChildAtIndex(_menuPeer, j) == _items.get(i)._menuPeer) {
							MenuModelAdapter.deleteMenuChildAtIndex(_menuPeer, j);
							break;
						}
					}
					_items.remove(i);
					i--;
				}
			}

			refresh();
		}

		/**
		 * Checkbox state lives here rather than in the view, so a recycled row view is rebound
		 * with the right state.
		 */
		private class ItemHolder {
			public long _menuPeer;
			public String _title;
			public Bitmap _icon;
			public boolean _isChecked;
		}

		private class Adapter extends BaseAdapter {
			public Adapter() {
				// Runs inside the MenuListView constructor, which is why _menuPeer is assigned
				// before the adapter is created.
				loadModelData();
			}

			public void reloadData() {
				_items.clear();
				loadModelData();
			}

			private void loadModelData() {
				// A peer of 0 leaves the list empty. Hidden children are skipped, so list
				// positions need not match model child indexes, and that is why deleteSelected
				// searches by peer.
				if (_menuPeer != 0) {
					int childCount = MenuModelAdapter.getMenuChildrenCount(_menuPeer);
					for (int i = 0; i < childCount; i++) {
						long peer = MenuModelAdapter.getMenuChildAtIndex(_menuPeer, i);
						if (!MenuModelAdapter.isMenuHiden(peer)) {
							ItemHolder item = new ItemHolder();
							item._menuPeer = peer;
							item._title = MenuModelAdapter.getMenuTitle(peer);
							item._icon = MenuModelAdapter.getMenuIcon(peer, _mImageTracker);
							_items.add(item);
						}
					}
				}
			}

			@Override
			public int getCount() {
				// Never below 1, so an empty menu still shows one placeholder row.
				return Math.max(_items.size(), 1);
			}

			@Override
			public Object getItem(int position) {
				// Returns a boxed Long; the placeholder position yields 0L, which onItemClick then
				// hands to canMenuHasChildren.
				return _items.size() > position ? _items.get(position)._menuPeer : 0L;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				if (_items.size() > 0) {
					return setListViewItems(convertView, position);
				}

				// The placeholder is built fresh on each call and never reuses convertView.
				TextView textView = new TextView(getContext(), null, R.attr.menuListViewItemStyle);
				textView.setText(R.string.main_menu_nomenuitems);
				textView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
				textView.setPadding(15, 15, 15, 15);
				return textView;
			}

			/**
			 * Reuses convertView when one is given, otherwise builds a row whose five children
			 * come in a fixed order: checkbox, icon, title, edit button, arrow. The getChildAt
			 * indexes 0 to 4 below depend on that order.
			 */
			private View setListViewItems(View convertView, int position) {
				final ItemHolder item = _items.get(position);
				LinearLayout itemLayout = (LinearLayout) convertView;
				// Both listeners are created on each bind and capture this row's holder, so a
				// recycled view writes to the item it is now showing.
				CompoundButton.OnCheckedChangeListener clickListener = new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						item._isChecked = isChecked;
					}

				};
				OnClickListener editListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						showMenuItemEditDialog(item._menuPeer);
					}
				};

				if (itemLayout == null) {
					itemLayout = new LinearLayout(getContext());
					itemLayout.setPadding(15, 10, 15, 10);
					itemLayout.setGravity(Gravity.CENTER_VERTICAL);

					// add checkbox element to layout
					itemLayout.addView(new CheckBox(getContext()));

					// add icon element to layout
					itemLayout.addView(new ImageView(getContext()));

					// add text view element to layout
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.weight = 1.0f;
					itemLayout.addView(new TextView(getContext(), null, R.attr.menuListViewItemStyle), params);

					// add edit button element to layout
					itemLayout.addView(new Button(getContext()));

					// add navigation arrow to layout
					itemLayout.addView(new ImageView(getContext()));
				}

				CheckBox chk = (CheckBox) itemLayout.getChildAt(0);
				// The new listener must replace the old one before setChecked; otherwise the
				// listener from the view's previous bind would copy this state into the previous
				// holder.
				chk.setOnCheckedChangeListener(clickListener);
				chk.setChecked(item._isChecked);

				ImageView icon = (ImageView) itemLayout.getChildAt(1);
				if (item._icon != null) {
					icon.setImageBitmap(item._icon);
					icon.setPadding(0, 0, 20, 0);
				}

				TextView tv = (TextView) itemLayout.getChildAt(2);
				tv.setText(item._title);

				Button btn = (Button) itemLayout.getChildAt(3);
				btn.setText("edit");
				btn.setOnClickListener(editListener);

				ImageView arrow = (ImageView)itemLayout.getChildAt(4);
				arrow.setImageResource(R.drawable.navigation_next);
				// The arrow shows only for items that have children; INVISIBLE keeps its space so
				// titles stay aligned.
				arrow.setVisibility(MenuModelAdapter.menuHasChildren(item._menuPeer) ? View.VISIBLE : View.INVISIBLE);

				// Stops the row's children from taking focus for items that can hold children, so
				// the list's item click can reach the row.
				if (MenuModelAdapter.canMenuHasChildren(item._menuPeer)) {
					itemLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				}
				return itemLayout;
			}
		}
	}

	private class InternalEventHandler implements AdapterView.OnItemClickListener, OnDismissListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// getItemAtPosition returns the adapter's boxed peer. Only items that can hold
			// children open a new page; other taps are ignored, and editing goes through the edit
			// button.
			Long peer = (Long) parent.getItemAtPosition(position);
			if(peer != null) {
				long menuPeer = peer.longValue();
				if (MenuModelAdapter.canMenuHasChildren(menuPeer)) {
					pushListView(menuPeer);
				}
			}
		}

		@Override
		public void onDismiss(ViewController controller, EventInfo eventInfo) {
			// Reloads the list currently shown, the level the dialog was opened from, so additions
			// and edits appear.
			_mListView.refresh();
		}
	}

	/**
	 * Action IDs matched in onActionSelected and looked up in setActionStyle; each must stay
	 * distinct.
	 */
	private static final int ACTION_ADD_WEBSITE = 1;
	private static final int ACTION_ADD_AXES5250_SESSION = 2;
	private static final int ACTION_ADD_OBVAVIA_WAM = 3;
	private static final int ACTION_ADD_OBVAVIA_PAGE = 4;
	private static final int ACTION_ADD_FOLDER = 5;
	private static final int ACTION_ADD_DOCLIB = 6;
	private static final int ACTION_IMPORT = 7;
	private static final int ACTION_EXPORT = 8;
	private static final int ACTION_SHOW_SUBMENU = 9;
	/**
	 * Null until onGetActions first runs; setActionStyle checks for this.
	 */
	private ActionItemList _mActions;
}
