/*
 * Shows a navigable stack of menu lists, one CommandSetListView per level, fed by either the
 * public main menu or the private user menu. A heading bar offers Back and, in private mode, an
 * edit button that opens MenuEditorController. A tab row switches between the two menus, and a
 * bottom toolbar carries caller-supplied actions. reset decides which menus exist and creates the
 * private menu reference that the tab and the edit button read. All input arrives through the
 * inner EventListener, which pushes, pops or rebuilds the stack and reports commands and menu
 * changes to the registered listeners.
 */
package com.obvavia.longrange;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvavia.AppResourceManager;
import com.obvavia.Application;
import com.obvavia.CppObjectReference;
import com.obvavia.EventInfo;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.longrange.privatemenu.MenuEditorController;
import com.obvavia.ui.SingleViewLayout;
import com.obvavia.ui.StackedViewGroup;
import com.obvavia.ui.Toolbar;
import com.obvavia.ui.ViewController;

import java.util.ArrayList;

/**
 *	View that shows the main menu and, when enabled, the private user menu.
 */
public final class MenuView extends SingleViewLayout
	{

	//============================================================
	/**
	 * OnCommandSelectedListener is an interface definition for a callback to be
	 * invoked when a command is selected.
	 */
	public interface OnCommandSelectedListener
		{
		/**
		 * Called when command is selected
		 * @param menuItemPeer
		 * 	The command menu item object
		 */
		void onCommandSelected(long menuItemPeer);
		}

	//============================================================
	public interface OnMenuChangedListener
		{
		void onMenuChanged(long menuItemPeer);
		}

	//============================================================
	private static final int ACTION_BACK = 1;
	/**
	 * Key of the heading bar's wrench button, which opens the private menu editor; it sits beside
	 * ACTION_BACK and is shown only in private mode.
	 */
	private static final int ACTION_EDIT_PRIVATE_ITEM = 2;

	/**
	 * Menu type values, also stored as the tab items' data so that a tab click can be turned
	 * straight back into a type.
	 */
	private static final int MENU_TYPE_PUBLIC = 1;
	private static final int MENU_TYPE_PRIVATE = 2;
	
	private final EventListener mEventListener = new EventListener();
	private long mMainMenuPeer;
	private int mCurrentMenuType = MENU_TYPE_PUBLIC;
	/**
	 * Command set of the top list in private mode, refreshed by updateUI and handed to the editor;
	 * it is not updated while the public menu is shown.
	 */
	private long mCurrentMenuPeer;
	/**
	 * Reference to the private user menu, set by reset only when the schema allows a private menu
	 * and one exists; otherwise it is null.
	 */
	private CppObjectReference mPrivateUserMenuPeer;
	private MenuEditorController mPrivateMenuEditor;

	private final LinearLayout mContainer;
	private final StackedViewGroup mStackedViews;
	private final Toolbar mHeadingBar;
	private final Toolbar mToolbar;
	private final MenuTypeSelectionTab mMenuTypeSelTab;
	private OnCommandSelectedListener mOnCommandSelectedListener;
	private OnMenuChangedListener mOnMenuChangedListener;

	//============================================================
	public MenuView(Context context)
		{
		this(context, null);
		}
		
	//============================================================
	public MenuView(Context context, AttributeSet attrs)
		{
		// Builds the column from top to bottom: heading bar, stacked menu lists given weight 1 so
		// they fill the remaining height, the hidden menu type tab, and then the action toolbar.
		super(context, attrs, R.attr.menuViewStyle);

                mContainer = new LinearLayout(context);
		mContainer.setOrientation(LinearLayout.VERTICAL);
		addView(mContainer);

		mHeadingBar = new Toolbar(context);
		mHeadingBar.setDisplayText(true);
		mHeadingBar.setItems(new Toolbar.ButtonItem[]
			{
			new Toolbar.ButtonItem(ACTION_BACK, R.string.main_menu_backbutton_displaytext, R.drawable.navigation_previous),
			new Toolbar.ButtonItem(ACTION_EDIT_PRIVATE_ITEM, "", R.drawable.wrench, HorizontalAlignment.RIGHT),
			});
		// The edit button and the whole heading bar start hidden; updateUI reveals them once a
		// menu is pushed.
		mHeadingBar.showItem(mHeadingBar.findItemByKey(ACTION_EDIT_PRIVATE_ITEM), false);
		mHeadingBar.setVisibility(View.GONE);
		mHeadingBar.setOnActionListener(mEventListener);
		mHeadingBar.setOnClickListener(mEventListener);
		mContainer.addView(mHeadingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		mStackedViews = new StackedViewGroup(context);
		mContainer.addView(mStackedViews, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		mMenuTypeSelTab = new MenuTypeSelectionTab(context);
		mMenuTypeSelTab.setDelegate(mEventListener);
		mMenuTypeSelTab.addItem("Public", R.drawable.person2, Integer.valueOf(MENU_TYPE_PUBLIC));
		mMenuTypeSelTab.addItem("Private", R.drawable.person, Integer.valueOf(MENU_TYPE_PRIVATE));
		mMenuTypeSelTab.setDefaultItem(0);
		mMenuTypeSelTab.setVisibility(View.GONE);
		mContainer.addView(mMenuTypeSelTab,  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		mToolbar = new Toolbar(context);
		mToolbar.setAlignment(HorizontalAlignment.CENTER);
		mContainer.addView(mToolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

	//============================================================
	public void setActions(Toolbar.ButtonItem[] actions)
		{
		mToolbar.setItems(actions);
		}
	
	//============================================================
	public void setActionVisibility(int actionKey, int visibility)
		{
		mToolbar.showItem(mToolbar.findItemByKey(actionKey), visibility);
		}
	
	//============================================================
	/**
	 * Sets an {@link Toolbar.OnActionListener} for this view
	 * @param listener
	 * 	The listener to set
	 */
	public void setOnActionListener(Toolbar.OnActionListener listener)
		{
		mToolbar.setOnActionListener(listener);
		}

	//============================================================
	/**
	 * Sets an {@link OnCommandSelectedListener} for this view
	 * @param listener
	 * 	The listener to set
	 */
	public void setOnCommandSelectedListener(OnCommandSelectedListener listener)
		{
		mOnCommandSelectedListener = listener;
		}

	//============================================================
	public void setOnMenuChangedListener(OnMenuChangedListener listener)
		{
		mOnMenuChangedListener = listener;
		}

	//============================================================
	public boolean showMainMenu()
		{
		boolean retVal = false;
		// The main menu handle is fetched once and cached. An empty main menu is not pushed, and
		// each successful call pushes another list on top of the stack.
		if(mMainMenuPeer == 0)
			{
			mMainMenuPeer = NVRuntimeObjectManager.getMainMenu(Sys.getRuntimeObjectManager());
			}

		if(mMainMenuPeer != 0 && NVMenuItem.hasChildren(mMainMenuPeer))
			{
			pushMenu(mMainMenuPeer);
			retVal = true;
			}

		return retVal;
		}

	//============================================================
	private void pushMenu(long menuItemPeer)
		{
		// Every push creates a fresh list view bound to the handle, refreshes the heading bar, and
		// then notifies the menu changed listener with the new handle.
		CommandSetListView listView = new CommandSetListView(getContext(), menuItemPeer);
		listView.setOnItemClickListener(mEventListener);

		mStackedViews.addView(listView);
		updateUI();

		if (mOnMenuChangedListener != null)
			mOnMenuChangedListener.onMenuChanged(menuItemPeer);
		}

	/**
	 * Gets the title and icon of the current menu
	 * @return
	 * 	String array containing two elements:<br/>
	 * 	Element[0]: Menu title<br/>
	 * 	Element[1]: Menu icon
	 */
	public String[] getCurrentTitleAndIcon()
		{
		// Both entries stay empty strings while the stack is empty.
		String[] titleAndIcon = {"", ""};
		CommandSetListView topView = getTopView();
		if(topView != null)
			{
			titleAndIcon[0] = topView.getTitle();
			titleAndIcon[1] = topView.getIcon();
			}
		return titleAndIcon;
		}

	//============================================================
	/**
	 * Deletes all stacked views and reloads the main and private menu state
	 */
	public void reset()
		{
		// Clears the stack and returns to public mode before re-reading the menus, so no list
		// bound to the previous menus stays visible.
		popAll();
		mCurrentMenuType = MENU_TYPE_PUBLIC;
		mMenuTypeSelTab.setDefaultItem(0);
		mCurrentMenuPeer = 0;

		if(mPrivateUserMenuPeer != null)
			{
			// The previous private menu reference is disposed before a new one may be made, and an
			// open editor is popped.
			mPrivateUserMenuPeer.dispose();
			mPrivateUserMenuPeer = null;
			}

		if(mPrivateMenuEditor != null)
			{
			mPrivateMenuEditor.popViewController();
			}

		boolean hasPrivateMenu = false;
		long appSchema = NVRuntimeObjectManager.getSchemaDetails(Sys.getRuntimeObjectManager());
		if(appSchema != 0 && NVApplicationAppObject.getShowPrivateMenu(appSchema))
			{
			long privateMenu = NVPrivateUserMenu.getPrivateUserMenu();
			if(privateMenu != 0)
				{
				mPrivateUserMenuPeer = new CppObjectReference(privateMenu, false);
				hasPrivateMenu = true;
				}
			}
		
		mMainMenuPeer = NVRuntimeObjectManager.getMainMenu(Sys.getRuntimeObjectManager());
		boolean hasPublicMenu = (mMainMenuPeer != 0 && NVMenuItem.hasChildren(mMainMenuPeer));
		
		// When the public menu has content, the stack is left empty here and showMainMenu pushes
		// it; only a private-only setup pushes a menu from reset.
		if(hasPrivateMenu && !hasPublicMenu)
			{
			// show private menu only
			mCurrentMenuType = MENU_TYPE_PRIVATE;
			long privateMenu = NVPrivateUserMenu.getMenu(mPrivateUserMenuPeer.getCppObject());
			pushMenu(privateMenu);
			}
		
		// The tab is offered only when both menus exist, so mPrivateUserMenuPeer is set whenever
		// the private tab can be chosen.
		if(hasPrivateMenu && hasPublicMenu)
			mMenuTypeSelTab.setVisibility(View.VISIBLE);
		else
			mMenuTypeSelTab.setVisibility(View.GONE);
		}

	//============================================================
	private void popAll()
		{
		// Disposes each list before removing it. Neither the heading bar nor the menu changed
		// listener is updated here, so callers push a new menu afterwards.
		while(mStackedViews.getChildCount() > 0)
			{
			CommandSetListView top = getTopView();
			if(top != null)
				top.dispose();
			mStackedViews.popView();
			}
		}
	
	//============================================================
	private void reloadAllMenu()
		{
		int count = mStackedViews.getChildCount();
		// recreate every list view in stack order so the menus show the edited content
		for(int i = count; i > 0; i --)
			{
			// Each pass takes the bottom list and pushes its command set on top, so the order is
			// kept: with [A, B, C] the passes give [B, C, A'], then [C, A', B'], then [A', B',
			// C'].
			CommandSetListView bottom = (CommandSetListView) mStackedViews.getChildAt(0);
			bottom.dispose();
			mStackedViews.removeView(bottom);
			pushMenu(bottom.getCommandSet());
			}
		
		// Edits to the private menu are saved only while private mode is active and a private menu
		// exists.
		if(mPrivateUserMenuPeer != null && mCurrentMenuType == MENU_TYPE_PRIVATE)
			{
			NVPrivateUserMenu.saveToStorage(mPrivateUserMenuPeer.getCppObject());
			}
		}

	private CommandSetListView getTopView()
		{
		return (CommandSetListView) mStackedViews.getTopView();
		}

	private void updateUI()
		{
		// Back shows only above the root list, and the edit button only in private mode.
		mHeadingBar.showItem(mHeadingBar.findItemByKey(ACTION_BACK), !mStackedViews.isAtRootViewOrEmpty());
		mHeadingBar.showItem(mHeadingBar.findItemByKey(ACTION_EDIT_PRIVATE_ITEM), mCurrentMenuType == MENU_TYPE_PRIVATE);
		
		// In public mode the bar hides entirely at the root, while in private mode it stays
		// visible so that the edit button is always reachable.
		if(mCurrentMenuType == MENU_TYPE_PUBLIC)
			mHeadingBar.setVisibility( mStackedViews.isAtRootViewOrEmpty() ? View.GONE : View.VISIBLE);
		else if(mCurrentMenuType == MENU_TYPE_PRIVATE)
			{
			mHeadingBar.setVisibility(View.VISIBLE);
			CommandSetListView top = getTopView();
			if(top != null)
				{
				mCurrentMenuPeer = top.getCommandSet();
				}
			}
		}

	private void popCommandSet()
		{
		// The root list is never popped. After a pop, the listener receives the new top's command
		// set, or 0 if none remains.
		if(!mStackedViews.isAtRootViewOrEmpty())
			{
			CommandSetListView top = getTopView();
			if(top != null)
				top.dispose();
			mStackedViews.popView();
			updateUI();
			if (mOnMenuChangedListener != null)
				{
				top = getTopView();
				mOnMenuChangedListener.onMenuChanged(top != null ? top.getCommandSet() : 0);
				}
			}
		}

	public interface MenuTypeSelectionTabDelegate
		{
		public void onMenuTypeTabItemSelected(int itemIndex, Object itemData);
		}
	
	private class MenuTypeSelectionTab extends LinearLayout
		{
		/**
		 * Record of the tab item views in the order they were added, used to turn a clicked view
		 * back into its index.
		 */
		private ArrayList<View> _tabItems = new ArrayList<View>();
		private MenuTypeSelectionTabDelegate _delegate;
		public MenuTypeSelectionTab(Context context)
			{
			super(context);
			this.setOrientation(HORIZONTAL);
			this.setGravity(Gravity.CENTER_HORIZONTAL);
			}

		public void setDelegate(MenuTypeSelectionTabDelegate delegate)
			{
			_delegate = delegate;
			}
		
		public void addItem(String caption, int iconId, Object data)
			{
			Drawable icon = AppResourceManager.getDrawable(iconId, 0);
			addItem(caption, icon, data);
			}
		
		public void addItem(String caption, Drawable icon, final Object data)
			{
			ImageView imgview = new ImageView(getContext());
			imgview.setImageDrawable(icon);
			TextView textview = new TextView(getContext());
			textview.setText(caption);
			
			final LinearLayout tabItemView = new LinearLayout(getContext());
			tabItemView.setOrientation(VERTICAL);
			tabItemView.setPadding(20, 0, 20, 0);
			tabItemView.addView(imgview);
			tabItemView.addView(textview);
			tabItemView.setTag(data);
			tabItemView.setOnClickListener(new OnClickListener()
				{
				@Override
				public void onClick(View v)
					{
					// Clearing every child before graying the tapped one leaves only that item
					// highlighted.
					for(int i = 0; i < getChildCount(); i ++)
						{
						getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
						}
					v.setBackgroundColor(Color.GRAY);
					if(_delegate != null)
						{
						_delegate.onMenuTypeTabItemSelected(_tabItems.indexOf(tabItemView), tabItemView.getTag());
						}
					}
				});
			this.addView(tabItemView);
			
			_tabItems.add(tabItemView);
			}

		/**
		 * Highlights an item without calling the delegate, so it changes only the look; an index
		 * past the end just clears all highlights.
		 */
		public void setDefaultItem(int itemIndex)
			{
			for(int i = 0; i < this.getChildCount(); i ++)
				{
				getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
				}
			if(_tabItems.size() > itemIndex)
				{
				View view = _tabItems.get(itemIndex);
				if(view != null)
					{
					view.setBackgroundColor(Color.GRAY);
					}
				}
			}
		}
		
	//============================================================
	/**
	 * Internal event listener implementation.
	 */
        private class EventListener
		implements
			AdapterView.OnItemClickListener,
                        Toolbar.OnActionListener,
                        OnClickListener,
                        MenuTypeSelectionTabDelegate,
			ViewController.OnDismissListener
		{
		//============================================================
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
			Object item = parent.getItemAtPosition(position);
			if(item == null)
				return;
			// List items are menu handles boxed as Long; a null item or handle 0 is ignored.
			long menuItemPeer = (Long)item;
			if(menuItemPeer != 0)
				{
				if(mCurrentMenuType == MENU_TYPE_PUBLIC)
					{
					// A public item with an event handler is reported as a command even if it also
					// has children; otherwise it opens only when it has children.
					if(NVMenuItem.hasEventHandler(menuItemPeer))
						{
						if (mOnCommandSelectedListener != null)
							mOnCommandSelectedListener.onCommandSelected(menuItemPeer);
						}
					else
						{
						if(NVMenuItem.hasChildren(menuItemPeer))
							pushMenu(menuItemPeer);
						}
					}
				else if(mCurrentMenuType == MENU_TYPE_PRIVATE)
					{
					// A private folder opens as a new level; any other private entry is executed
					// in native code directly, without the command listener.
					if(NVPrivateUserMenu.isFolder(menuItemPeer))
						{
						pushMenu(menuItemPeer);
						}
					else
						{
						NVPrivateUserMenu.executeMenu(menuItemPeer);
						}
					}
				}
			}

		//============================================================
		@Override
		public void action(int actionKey)
			{
			if(actionKey == ACTION_BACK)
				{
				 popCommandSet();
				}
			else if(actionKey == ACTION_EDIT_PRIVATE_ITEM)
				{
				// mCurrentMenuPeer names the private level being edited. The listener registers
				// itself as the dismiss listener so that the lists can be rebuilt afterwards.
				mPrivateMenuEditor = new MenuEditorController(mCurrentMenuPeer, mPrivateUserMenuPeer.getCppObject());
				mPrivateMenuEditor.setOnDismissListener(mEventListener);
				Application.getMainActivity().pushViewController(mPrivateMenuEditor);
				}
			}

		//============================================================
		@Override
		public void onClick(View v)
			{
			// Tapping the heading bar pops only in public mode, where the bar appears only above
			// the root.
			if(mCurrentMenuType == MENU_TYPE_PUBLIC && v == mHeadingBar)
				{
				popCommandSet();
				}
			}

		//============================================================
		@Override
		public void onMenuTypeTabItemSelected(int itemIndex, Object itemData)
			{
			// The tab data is the Integer menu type given to addItem; choosing the tab that is
			// already active does nothing.
			int menuType = ((Integer)itemData).intValue();
			if(mCurrentMenuType != menuType)
				{
				mCurrentMenuType = menuType;
				
				// Switching type discards the whole stack and starts again at the root of the
				// chosen menu.
				popAll();

				if(mCurrentMenuType == MENU_TYPE_PUBLIC)
					{
					pushMenu(mMainMenuPeer);
					}
				else
					{
					pushMenu(NVPrivateUserMenu.getMenu(mPrivateUserMenuPeer.getCppObject()));
					}
				}
			}

		//============================================================
		@Override
		public void onDismiss(ViewController viewController, EventInfo eventInfo)
			{
			// Rebuilding every list shows the editor's changes and, in private mode, saves them.
			// The editor reference is cleared only when the dismissed controller is the current
			// editor.
			reloadAllMenu();
			if(viewController == mPrivateMenuEditor)
				mPrivateMenuEditor = null;
			}

		}	// End of {@link MenuView.EventListener} class

	}
