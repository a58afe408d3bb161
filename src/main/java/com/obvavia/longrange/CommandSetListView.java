package com.obvavia.longrange;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvavia.Disposable;
import com.obvavia.MultipleReferenceCountedObjectTracker;
import com.obvavia.ReferenceCountedObjectTracker;
import com.obvavia.StringUtil;

import java.util.ArrayList;

/**
 * Can be used to display the list of commands which are part of a command set menu.
 */
@SuppressLint("ViewConstructor")
public class CommandSetListView extends ListView implements Disposable {

    /**
     * An adapter for menu models which will be used to display the list of available commands.
     */
    private class Adapter extends BaseAdapter {

        /**
         * The list of item views.
         */
        private final ArrayList<View> mItemViews = new ArrayList<View>();

        /**
         * Creates an adapter for the list of available commands.
         */
        public Adapter() {
            // At least one row is always shown. With no commands, that row is the empty-hint
            // label.
            int minItemCount = 1;
            int itemCount = Math.max(mCommands.size(), minItemCount);

            if (mCommands.size() > 0) {
                for (int i = 0; i < itemCount; i++) {
                    final LinearLayout itemView = new LinearLayout(getContext());
                    itemView.setGravity(Gravity.CENTER_VERTICAL);

                    // Row i corresponds to command i, and the tag stores that index for later
                    // lookup by position.
                    final long commandId = mCommands.get(i);

                    // Icons are registered with mImageTracker so that dispose can release all of
                    // them together.
                    Bitmap icon = MenuModelAdapter.getMenuIcon(commandId, mImageTracker);
                    if (icon != null) {
                        ImageView iconView = new ImageView(getContext());
                        iconView.setImageBitmap(icon);
                        iconView.setPadding(0, 0, 20, 0);
                        itemView.addView(iconView);
                    }

                    final TextView titleView = new TextView(getContext(), null, R.attr.menuListViewItemStyle);
                    titleView.setText(MenuModelAdapter.getMenuTitle(commandId));
                    final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.weight = 1.0f;
                    itemView.addView(titleView, layoutParams);

                    ImageView arrowView = new ImageView(getContext());
                    arrowView.setImageResource(R.drawable.navigation_next);
                    // The arrow starts out hidden and is shown only when the command has children,
                    // meaning selecting it leads to a submenu.
                    arrowView.setVisibility(View.GONE);

                    itemView.addView(arrowView);

                    arrowView
                        .setVisibility(MenuModelAdapter.menuHasChildren(commandId) ? View.VISIBLE : View.GONE);

                    itemView.setPadding(15, 15, 15, 15);
                    itemView.setTag(i);
                    mItemViews.add(i, itemView);
                }
            }

            mEmptyHintlabel = new TextView(getContext(), null, R.attr.menuListViewItemStyle);
            mEmptyHintlabel.setText(R.string.main_menu_nomenuitems);
            mEmptyHintlabel.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            mEmptyHintlabel.setPadding(15, 15, 15, 15);
        }

        @Override
        public int getCount() {
            // This returns 1 when there are no commands, and that single row is the hint label.
            return Math.max(mItemViews.size(), 1);
        }

        @Override
        public Object getItem(int position) {
            // For the hint row with no commands, this returns null rather than throwing an
            // exception.
            return position < mCommands.size() ? mCommands.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns a view for the item at the requested position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            // Item views are used only when they match the command list one to one. Otherwise the
            // hint label is returned.
            if (mCommands.size() > 0 && mCommands.size() == mItemViews.size()) {
                view = mItemViews.get(position);

            } else {
                view = mEmptyHintlabel;
            }

            return view;
        }

        /**
         * The label to display when no menu items are available.
         */
        private final TextView mEmptyHintlabel;
    }

    /**
     * The long list of command ids part of this command set
     */
    private final LongList mCommands = new LongList();

    /**
     * The image tracker is used to maintain a list of all commands icons and free them when the command set is
     * disposed.
     */
    private final ReferenceCountedObjectTracker<Bitmap> mImageTracker = new MultipleReferenceCountedObjectTracker<Bitmap>();

    /**
     * The title of the command set.
     */
    private final String mTitle;

    /**
     * The name of the icon associated to the command set.
     */
    private final String mIcon;

    /**
     * The opaque identifier of a menu command set.
     */
    private final long mCommandSet;

    /**
     * Creates a new command set list view.
     * 
     * @param commandSet An id of a menu command set.
     */
    public CommandSetListView(Context context,  final long commandSet) {
        super(context, null, R.attr.menuListViewStyle);

        final String title = MenuModelAdapter.getMenuTitle(commandSet);
        // A title that is missing, blank or whitespace only falls back to the application name.
        mTitle = StringUtil.isNullOrEmpty(title, true) ? RC.S(R.string.app_name) : title;
        mIcon = MenuModelAdapter.getMenuIconName(commandSet);
        mCommandSet = commandSet;

        // Update list of available commands
        if (mCommandSet != 0L) {
            int childrenCount = MenuModelAdapter.getMenuChildrenCount(mCommandSet);

            for (int i = 0; i < childrenCount; i++) {
                final long commandId = MenuModelAdapter.getMenuChildAtIndex(mCommandSet, i);

                // Hidden commands are left out here, so positions in the list count only the
                // visible commands.
                if (!MenuModelAdapter.isMenuHiden(commandId)) {
                    mCommands.add(commandId);
                }
            }
        }

        // Display the available commands.
        setAdapter(new Adapter());

        // Disable any background hints.
        setCacheColorHint(0);
    }

    /**
     * Gets the title of the command set.
     * 
     * @return The title to be used by the menu.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Icon to be associated to this command set.
     * 
     * @return Icon name as specified by {@link MenuModelAdapter}.
     */
    public String getIcon() {
        return mIcon;
    }

    /**
     * Gets the opaque identifier of the menu command set.
     * 
     * @return The opaque identifier used to map to a menu model C++ object.
     */
    public long getCommandSet() {
        return mCommandSet;
    }

    @Override
    public void dispose() {
        // This releases the icon bitmaps collected while the rows were built. The rows must not be
        // drawn after this is called.
        mImageTracker.releaseAllObjects();
    }
}
