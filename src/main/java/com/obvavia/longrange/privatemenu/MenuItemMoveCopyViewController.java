/*
 * Shows a dialog in which the user picks a destination folder for a set of private user menu
 * items, then moves or copies them there. When the content view is built, the whole folder
 * hierarchy below the root menu is read through MenuModelAdapter and turned into nested
 * FolderTreeViewItem rows. Only the root row starts expanded, and each row carries its menu peer
 * as its tag. A shared click listener records the tapped row in mCurrentSelectedFolderTreeItem,
 * highlights it and enables the move and copy actions. onAction then reads the peer from that row
 * and passes it, with the selected items, to NVPrivateUserMenu before closing the dialog.
 */
package com.obvavia.longrange.privatemenu;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.longrange.MenuModelAdapter;
import com.obvavia.longrange.NVPrivateUserMenu;
import com.obvavia.longrange.R;
import com.obvavia.ui.Toolbar;

import java.util.ArrayList;

public class MenuItemMoveCopyViewController extends DialogViewController {
    /**
     * When this peer is zero no tree is built, so no destination can be selected.
     */
    private long mPrivateUserMenuObjPeer;
    /**
     * Source menu for a move; both move and copy are skipped while it is zero.
     */
    private long mMenuPeer;
    /**
     * Peers of the items to move or copy; when null, either action just closes the dialog.
     */
    private long[] mSelectedItems;
    
    public MenuItemMoveCopyViewController(long privateUserMenuObjPeer, long menuPeer, long[] selectedItems) {
        mPrivateUserMenuObjPeer = privateUserMenuObjPeer;
        mMenuPeer = menuPeer;
        mSelectedItems = selectedItems;
    }
    
    /**
     * These identifiers are shared by the toolbar buttons, the enable calls and onAction. Cancel
     * needs no case of its own because any action other than move or copy just closes the dialog.
     */
    private final int ACTION_MOVE = 1;
    private final int ACTION_COPY = 2;
    private final int ACTION_CANCEL = 3;
    
    @Override
    protected void onAction(int actionIdentifier) {
        Long destPrivateUserMenuItemId;
        
        // The tag is the folder's menu peer, set when the row was built. The root row "/" carries
        // the root menu peer, so the root itself is a valid destination. A null or zero tag skips
        // straight to closing.
        if (mCurrentSelectedFolderTreeItem != null &&
            (destPrivateUserMenuItemId = (Long)mCurrentSelectedFolderTreeItem.getTag()) != null &&
            destPrivateUserMenuItemId != 0) {
            if (mSelectedItems != null) {
                if (mMenuPeer != 0) {
                    if (actionIdentifier == ACTION_MOVE) {
                        NVPrivateUserMenu.moveItems(mPrivateUserMenuObjPeer, 
                                                 mMenuPeer, 
                                                 mSelectedItems, 
                                                 destPrivateUserMenuItemId);
                    }
                    else if (actionIdentifier == ACTION_COPY) {
                        // Copy leaves the source untouched, so unlike move it is not given
                        // mMenuPeer, though it still only runs while that peer is non-zero.
                        NVPrivateUserMenu.copyItems(mPrivateUserMenuObjPeer, 
                                                    mSelectedItems, 
                                                    destPrivateUserMenuItemId);
                    }
                }
            }
            // The selection is cleared only when a destination was read; the dialog closes either
            // way.
            mCurrentSelectedFolderTreeItem = null;
        }
        popViewController(); // close dialog
    }

    @Override
    protected boolean onEnableAdvancedOptionsEditing() {
        return false;
    }

    @Override
    protected View onGetContentView(LayoutInflater layoutInflater) {
        // Both actions start disabled because onAction needs a selected row; the row click
        // listener enables them.
        enableAction(ACTION_MOVE, false);
        enableAction(ACTION_COPY, false);
        
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        
        if (mPrivateUserMenuObjPeer != 0) {
            long rootMenu = NVPrivateUserMenu.getMenu(mPrivateUserMenuObjPeer);
            
            // One listener is shared by every row. It removes the grey highlight from the previous
            // selection before marking the new one, so at most one row is highlighted at a time.
            View.OnClickListener onClickItem = new View.OnClickListener() {
                public void onClick(View v) {
                    if (MenuItemMoveCopyViewController.this.mCurrentSelectedFolderTreeItem != null)
                        MenuItemMoveCopyViewController.this.mCurrentSelectedFolderTreeItem.setBackgroundColor(Color.TRANSPARENT);
                    FolderTreeViewItem item = (FolderTreeViewItem)v;
                    item.setBackgroundColor(Color.LTGRAY);
                    MenuItemMoveCopyViewController.this.mCurrentSelectedFolderTreeItem = item;
                    enableAction(ACTION_MOVE, true);
                    enableAction(ACTION_COPY, true);
                }
            };
            
            if (rootMenu != 0) {
                ArrayList<FolderTreeViewItem> subViews = generateSubViews(rootMenu, onClickItem);
                FolderTreeViewItem item = new FolderTreeViewItem(getContext(), 
                                                                 "/", 
                                                                 subViews);
                item.setOnClickListener(onClickItem);
                item.setTag(Long.valueOf(rootMenu));
                // Only the root starts open; deeper folders stay collapsed until their icon is
                // tapped.
                item.expand(true);
                
                layout.addView(item);
            }
        }
        
        // The tree sits in a horizontal scroller inside a vertical one, so deep indentation and
        // long titles can be scrolled sideways as well as down.
        HorizontalScrollView horizontalView =new HorizontalScrollView(getContext());
        ScrollView vertialView =new ScrollView(getContext());
        horizontalView.addView(layout);
        vertialView.addView(horizontalView);
        
        return vertialView;
    }
    
    /**
     * A folder row: a title bar with icon and title, followed, while expanded, by its child rows
     * as further children of this vertical layout.
     */
    public class FolderTreeViewItem extends LinearLayout {
        private TextView _title;
        private ImageView _icon;
        private ArrayList<FolderTreeViewItem> _subViews;
        private boolean _isExpanded;
        private LinearLayout _titleBar;
        
        public FolderTreeViewItem(Context context, String title, ArrayList<FolderTreeViewItem> subViews) {
            super(context);
            
            setOrientation(LinearLayout.VERTICAL);
            
            _subViews = new ArrayList<FolderTreeViewItem>();
            // A null or empty list is replaced by an empty one, so expand can loop without a null
            // check.
            if (subViews != null && subViews.size() > 0) {
                _subViews = subViews;
            }
        
            _title = new TextView(context, null, android.R.attr.textAppearanceLarge);
            _title.setText(title);
            
            _icon = new ImageView(context);
            _icon.setPadding(0,0,15,0);
            _icon.setImageResource(R.drawable.tree_view_folder_close);
            // Tapping the icon toggles expansion, while tapping elsewhere on the row reaches the
            // selection listener set from outside.
            _icon.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    expand(!_isExpanded);
                }
            });

            _isExpanded = false;
            
            _titleBar = new LinearLayout(getContext());
            _titleBar.setOrientation(LinearLayout.HORIZONTAL);
            _titleBar.addView(_icon);
            _titleBar.addView(_title);
            _titleBar.setPadding(5, 5, 5, 5);
            addView(_titleBar);
        }
        
        public void putItem(FolderTreeViewItem item) {
            addView(item);
            // Indentation builds up through nesting, because each child sits inside its parent's
            // padded area and adds 40 of its own. For example, a child with left padding 0 becomes
            // 40 when its parent expands and returns to 0 when it collapses. Top, right and bottom
            // are reset to 5.
            item.setPadding(item.getPaddingLeft()+40, 5, 5, 5);
        }
        
        public void removeItem(FolderTreeViewItem item) {
            removeView(item);
            item.setPadding(item.getPaddingLeft()-40, 5, 5, 5);
        }
        
        @Override
        public void setBackgroundColor(int color) {
            // Only the title bar is coloured, so highlighting a folder does not tint its expanded
            // children.
            _titleBar.setBackgroundColor(color);
        }
        
        public void expand(boolean expand) {
            // The state checks stop children from being added twice, which Android rejects for a
            // view that already has a parent. They also keep the 40 padding step balanced between
            // expand and collapse.
            if (expand && !_isExpanded) {
                for(FolderTreeViewItem item : _subViews) {
                    putItem(item);
                }
                _isExpanded = true;
                _icon.setImageResource(R.drawable.tree_view_folder_open);
            }
            else if (!expand && _isExpanded) {
                for(FolderTreeViewItem item : _subViews) {
                    removeItem(item);
                }
                _isExpanded = false;
                _icon.setImageResource(R.drawable.tree_view_folder_close);
            }
        }
    }
    
    /**
     * The row picked as destination; set by the shared click listener and read in onAction.
     */
    private FolderTreeViewItem mCurrentSelectedFolderTreeItem;
    
    /**
     * Recursively builds a collapsed row for each child that can have children, depth first,
     * skipping zero peers and leaf items. The whole tree is built at once, not on expand.
     */
    private ArrayList<FolderTreeViewItem> generateSubViews(long menu, View.OnClickListener listener) {
        ArrayList<FolderTreeViewItem> subViews = new ArrayList<FolderTreeViewItem>();
        
        if (menu != 0) {
            for (int i = 0; i < MenuModelAdapter.getMenuChildrenCount(menu); i++) {
                long item = MenuModelAdapter.getMenuChildAtIndex(menu, i);
                if (item != 0) {
                    
                    boolean isFolder = MenuModelAdapter.canMenuHasChildren(item);
                    if (isFolder) {
                        String title = MenuModelAdapter.getMenuTitle(item);
                        ArrayList<FolderTreeViewItem> subSubViews = generateSubViews(item, listener);
                        FolderTreeViewItem treeViewItem = new FolderTreeViewItem(getContext(), title, subSubViews);
                        treeViewItem.setOnClickListener(listener);
                        treeViewItem.setTag(Long.valueOf(item));
                        
                        subViews.add(treeViewItem);
                    }
                }
            }
        }
        
        return subViews;
    }

    @Override
    protected int onGetTitleResId() {
       return 0;
    }

    @Override
    protected Toolbar.ButtonItem[] onGetToolbarItems() {
        Toolbar.ButtonItem[] items = new Toolbar.ButtonItem[] { 
                        new Toolbar.ButtonItem(ACTION_MOVE, R.string.main_privatemenueditor_cmd_move, 0, HorizontalAlignment.LEFT), 
                        new Toolbar.ButtonItem(ACTION_COPY, R.string.main_privatemenueditor_cmd_copy, 0, HorizontalAlignment.LEFT), 
                        new Toolbar.ButtonItem(ACTION_CANCEL, R.string.main_cmd_cancel, 0, HorizontalAlignment.LEFT), 
                        };
        return items;
    }

}
