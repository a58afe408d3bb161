/*
 * Builds a scrollable settings screen from rows kept in an ordered list, which a list adapter
 * hands out directly as row views. Each row's value type picks its trailing control: a check box
 * for booleans, a disclosure arrow that pushes or shows a view controller, a tappable label whose
 * edits go through one shared OK/Cancel dialog holding a single text box, or no control for plain
 * and action rows. Taps and long presses reach one internal listener, which either moves the
 * single selection and notifies the selection listener, or runs the row's behaviour, depending on
 * whether both the view and the row are selectable. Optional value handlers shape display text,
 * the starting edit value, secure input and touch handling. Rows added or removed only show up
 * after visualise refreshes the list.
 */
package com.obvavia.longrange;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvavia.AppResourceManager;
import com.obvavia.EventInfo;
import com.obvavia.Log;
import com.obvavia.ObjectUtil;
import com.obvavia.StringUtil;
import com.obvavia.drawing.DefaultDimensions;
import com.obvavia.drawing.Size;
import com.obvavia.ui.Activity;
import com.obvavia.ui.CommonDialog;
import com.obvavia.ui.ScreenFormFactor;
import com.obvavia.ui.SingleViewLayout;
import com.obvavia.ui.UIUtil;
import com.obvavia.ui.ViewController;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The list rows are built in code and tied to this view's shared dialog and listener, so the class
 * has no layout inflation path that needs the standard view constructor signature.
 */
@SuppressLint("ViewConstructor")
public class SettingsView extends SingleViewLayout {
        
        /**
         * Chooses a row's trailing control in setValueType and its click behaviour in handleClick:
         * TEXT and both NUMBER kinds get a value label and open the edit dialog, BOOLEAN gets a
         * check box, DRILLDOWN a disclosure button, while NONE and ACTION get no control.
         */
        public static enum ValueType {
                NONE,
                TEXT,
                NUMBER_WHOLE,
                NUMBER_DECIMAL,
                BOOLEAN,
                DRILLDOWN,
                ACTION
        }
        
        /**
         * Public handle for a row; every instance this view creates is a private ItemView, and the
         * add and selection methods cast back to it, so items from elsewhere cannot be passed in.
         */
        public static interface SettingsItem {
                void setId(int id);
                int getId();
                void setData(Object data);
                Object getData();
                void setValueHandler(ValueHandler handler);
                ValueHandler getValueHandler();
                void setIconDrawable(Drawable drawable);
                boolean isItemSelected();
                void setItemSelected(boolean selected);
                void setSelectable(boolean selectable);
                boolean isSelectable();
                void setValueEditable(boolean flag);
                boolean isValueEditable();
                ValueType getValueType();
                void setValueType(ValueType type);
                void setPrimaryText(String text);
                String getPrimaryText();
                void setSecondaryText(String text);
                void setUserInteractionEnabled(boolean flag);
                boolean isUserInteractionEnabled();
                void setValue(Object value);
                Object getValue();
                String getStringValue();
                int getIntValue();
                boolean getBooleanValue();
                void setSection(int section);
                int getSection();
                boolean isSectionHeader();
                void setShowSecondaryTextAnyway(boolean showAnyway);
        }
        
        /**
         * Per-row hooks: visualiseValue asks for display text, editText asks for the starting
         * value and whether to mask input, the value label and non-editable rows call onTouch, and
         * the check box listener reports onChecked.
         */
        public static interface ValueHandler {
                Object valueOnBeginEdit(Object value);
                boolean shouldHideInputText();
                boolean isValid(Object value);
                String getDisplayText(Object value);
                void onChecked(boolean checked);
                boolean onTouch();
        }
        
        /**
         * Stored as the value of an ACTION row; runAction calls it when that row is clicked.
         */
        public static interface ActionHandler {
                void onRunAction(SettingsView sender, SettingsItem item);
        }
        
        /**
         * Value for a DRILLDOWN row when the target controller should be shown as a dialog instead
         * of pushed; a bare ViewController value is always pushed.
         */
        public static class ViewControllerPresentationInfo {
                private ViewController mViewController;
                private boolean mPresentAsDialog;
                
                public ViewControllerPresentationInfo(ViewController viewController, boolean presentAsDialog) {
                        mViewController = viewController;
                        mPresentAsDialog = presentAsDialog;
                }
                
                public ViewController getViewController() {
                        return mViewController;
                }
                
                public boolean shouldPresentAsDialog() {
                        return mPresentAsDialog;
                }
        }
        
        /**
         * Implemented by a drilldown target controller that wants the settings view and the tapped
         * row before it is presented.
         */
        public static interface ViewControllerInterface {
                void onInitSettingsViewController(SettingsView settingsView, SettingsItem item);
        }
        
        
        /**
         * Single listener for selection changes; the EventInfo tells programmatic changes from
         * user taps.
         */
        public static interface OnItemSelectedListener {
                public void onItemSelected(SettingsView parent, EventInfo info, int id, Object data);
                public void onNothingSelected(SettingsView parent, EventInfo info);
        }
        
        
        /**
         * Plain list view whose only difference is the theme attribute it is styled from.
         */
        private class SettingsListView extends ListView {
                SettingsListView(Context context) {
                        super(context, null, R.attr.settingsListViewStyle);
                }
        }
        
        
        /**
         * Serves the stored ItemView objects themselves as row views, so every row keeps its own
         * view and state rather than being recycled from convertView.
         */
        private class Adapter extends BaseAdapter {
                public int getCount() {
                        return mItemViews.size();
                }

                public Object getItem(int pos) {
                        return mItemViews.get(pos);
                }

                public long getItemId(int pos) {
                        // Row ids are the item views' own ids, the same ones set through
                        // SettingsItem.setId and searched by findViewWithID.
                        return mItemViews.get(pos).getId();
                }

                public View getView(int pos, View convertView, ViewGroup parent) {
                        return mItemViews.get(pos);
                }
        }
        
        
        /**
         * Text box placed in the edit dialog; its width is forced to the full width it is offered.
         */
        private class TextBox extends EditText {
                public TextBox(Context context) {
                        super(context);
                }
                
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        int w = MeasureSpec.getSize(widthMeasureSpec);
                        
                        // Turns any width mode into EXACTLY with the offered size, so the box
                        // fills the dialog content width instead of shrinking to its text.
                        widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
        }
        
        
        private class SectionLabel extends TextView {
                public SectionLabel(Context context) {
                        super(context, null, R.attr.settingsSectionHeaderStyle);
                }
        }

        
        private class PrimaryTextLabel extends TextView {
                public PrimaryTextLabel(Context context) {
                        super(context, null, R.attr.settingsItemPrimaryTextStyle);
                }
        }

        
        private class SecondaryTextLabel extends TextView {
                public SecondaryTextLabel(Context context) {
                        super(context, null, R.attr.settingsItemSecondaryTextStyle);
                }
        }
        
        
        /**
         * Value label for TEXT and number rows that first gives the row's value handler a chance
         * to consume a touch.
         */
        private class ValueTextLabel extends TextView {
                private final ItemView mItem;
                
                public ValueTextLabel(Context context, ItemView item) {
                        super(context, null, R.attr.settingsItemValueTextStyle);
                        mItem = item;
                }
                
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                        boolean handled = false;
                        
                        // Only the initial press is offered to the handler, and only while the row
                        // accepts interaction; later events of the gesture go straight to the
                        // normal text view handling.
                        if (mItem.isUserInteractionEnabled() && event.getAction() == MotionEvent.ACTION_DOWN) {
                                ValueHandler handler = mItem.getValueHandler();
                                if (handler != null) {
                                        handled = handler.onTouch();
                                }
                        }

                        // If the handler consumed the press it may have changed the value, so the
                        // row redraws its text; otherwise normal touch handling applies.
                        if (!handled) {
                                handled = super.onTouchEvent(event);
                        } else {
                                mItem.visualiseValue();
                        }

                        return handled;
                }
        }

        
        /**
         * Arrow shown on DRILLDOWN rows; it hides its image while disabled and opens the drilldown
         * target when pressed.
         */
        private class DisclosureButton extends ImageView {
                private BitmapDrawable mBitmapDrawable;
                
                public DisclosureButton(Context context) {
                        super(context, null, R.attr.settingsItemDisclosureButtonStyle);
                        // Keeps the image the style supplied at construction so setEnabled(true)
                        // can put it back after a disabled state cleared it.
                        mBitmapDrawable = (BitmapDrawable) getDrawable();
                }
                
                @Override
                public void setEnabled(boolean enabled) {
                        super.setEnabled(enabled);
                        if (enabled) {
                                setImageDrawable(mBitmapDrawable);
                        } else {
                                setImageBitmap(null);
                        }
                }
                
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                        // Returns true for every event, so touches on the arrow never reach the
                        // list row click handling; only the press itself triggers the drilldown.
                        boolean handled = true;
                        
                        if (event.getAction() == MotionEvent.ACTION_DOWN && isEnabled()) {
                                // The owning row was stored as the tag when setValueType created
                                // this button.
                                ItemView item = (ItemView) getTag();
                                drilldown(item);
                        }
                        
                        return handled;
                }
        }
        
        
        /**
         * One list row, either a section header or a normal setting, holding its value, type,
         * handler and selection state, and rebuilding its trailing control whenever the value type
         * changes.
         */
        private class ItemView extends SingleViewLayout implements SettingsItem {
                private final ImageView mIconView;
                private final ImageView mSelectionButton;
                private final TextView mPrimaryLabel;
                private final TextView mSecondaryLabel;
                /**
                 * One layout params object shared by every content container this row adds;
                 * ContainerView.onMeasure rewrites its width before each measure pass to cap the
                 * value area.
                 */
                private final LinearLayout.LayoutParams mContentLayoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, 
                                LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
                private final boolean mIsSectionHeader;
                private Object mData;
                private ValueHandler mValueHandler;
                private boolean mSelectable;
                private boolean mSelected;
                private int mSection;
                private ValueType mValueType;
                private Object mValue;
                /**
                 * Starts editable, so text and number rows open the edit dialog unless turned off.
                 */
                private boolean mValueEditable = true;
                private boolean mUserInteractionEnabled;
                private final LinearLayout mLabelContainer;
                /**
                 * mContentView is the current trailing control, or null for NONE and ACTION;
                 * mContentContainerView wraps it with left padding and is created once, then
                 * reused when the type changes.
                 */
                private View mContentView;
                private ViewGroup mContentContainerView;
                private final LinearLayout mContainerView;
                
                @Override
                public boolean isSectionHeader() {
                        return mIsSectionHeader;
                }
                
                
                public void setValueHandler(ValueHandler valueHandler) {
                        mValueHandler = valueHandler;
                }
                
                
                public ValueHandler getValueHandler() {
                        return mValueHandler;
                }
                
                
                public void setSection(int section) {
                        mSection = section;
                }
                
                
                public int getSection() {
                        return mSection;
                }
                
                
                /**
                 * A null drawable hides the icon entirely instead of leaving an empty gap.
                 */
                public void setIconDrawable(Drawable drawable) {
                        mIconView.setImageDrawable(drawable);
                        mIconView.setVisibility(drawable != null ? VISIBLE : GONE);
                }
                
                
                public void setData(Object data) {
                        mData = data;
                }
                
                
                public Object getData() {
                        return mData;
                }
                
                
                public boolean isItemSelected() {
                        return mSelected;
                }
                
                
                /**
                 * The checkmark image is loaded only the first time the row becomes selected and
                 * then kept; deselecting only hides the button.
                 */
                public void setItemSelected(boolean selected) {
                        mSelected = selected;
                        if (mSelected && mSelectionButton.getDrawable() == null) {
                                Drawable drawable = AppResourceManager.getDrawable(R.drawable.checkmark_24);
                                mSelectionButton.setImageDrawable(drawable);
                        }
                        mSelectionButton.setVisibility(mSelected ? VISIBLE : GONE);
                }
                
                
                public void setSelectable(boolean selectable) {
                        mSelectable = selectable;
                }
                
                
                public boolean isSelectable() {
                        return mSelectable;
                }
                
                
                public ValueType getValueType() {
                        return mValueType;
                }
                
                
                public void setValueType(ValueType type) {
                        // Only a real type change rebuilds the control, so repeating the current
                        // type keeps the existing view and its listener.
                        if (type != mValueType) {
                                mValueType = type;
                                
                                Context context = getContext();
                                View contentView = null;
                                
                                // The row is passed as tag or constructor argument to each new
                                // control so the shared listeners and touch handlers can find
                                // their row.
                                switch (mValueType) {
                                case NONE:
                                case ACTION:
                                        contentView = null;
                                        break;
                                        
                                case BOOLEAN:
                                        CheckBox checkBox = new CheckBox(context);
                                        // Every check box reports to the one shared listener,
                                        // which looks up the row through the tag set next.
                                        checkBox.setOnCheckedChangeListener(mInternalListener);
                                        checkBox.setTag(this);
                                        contentView = checkBox;
                                        break;
                                        
                                case DRILLDOWN: 
                                        DisclosureButton disclosureButton = new DisclosureButton(context);
                                        disclosureButton.setTag(this);
                                        contentView = disclosureButton;
                                        break;
                                        
                                case TEXT:
                                case NUMBER_WHOLE:
                                case NUMBER_DECIMAL:
                                        contentView = new ValueTextLabel(context, this);
                                        break;
                                }
                                
                                // Swaps in the new control, or removes the old one for NONE and
                                // ACTION, then shows the current value in it.
                                setContentView(contentView);
                                
                                visualiseValue();
                        }
                }
                
                
                /**
                 * Pushes the current value and interaction flag into whichever trailing control
                 * exists; rows without a control are left unchanged.
                 */
                private void visualiseValue() {
                        View v = mContentView;
                        
                        if (mValueType != ValueType.DRILLDOWN) {
                                // The check box test must come before the TextView test because
                                // CheckBox is itself a TextView subclass and would otherwise get
                                // text instead of a checked state.
                                if (v instanceof CheckBox) {
                                        CheckBox checkBox = (CheckBox) v;
                                        // Anything that is not a Boolean, including null or the
                                        // string true, shows as unchecked.
                                        boolean flag = mValue instanceof Boolean ? (Boolean) mValue : false;
                                        checkBox.setChecked(flag);
                                        checkBox.setEnabled(mUserInteractionEnabled);
                                }
                                else if (v instanceof TextView) {
                                        TextView label = (TextView) v;
                                        String text = null;
                                        
                                        // A handler's display text wins; a null from it falls back
                                        // to the plain string value, which is empty for a null
                                        // value.
                                        if (mValueHandler != null) {
                                                text = mValueHandler.getDisplayText(mValue);
                                        }
                                        
                                        if (text == null) {
                                                text = getStringValue();
                                        }
                                        
                                        label.setText(text);
                                }
                        } else { // ValueType.DRILLDOWN
                                if (v instanceof DisclosureButton) {
                                        DisclosureButton bn = (DisclosureButton) v;
                                        bn.setEnabled(mUserInteractionEnabled);
                                }
                        }
                }

                
                
                /**
                 * Builds either a header row with an icon and a section title, or a normal row
                 * laid out as selection mark, icon, text labels and, once a value type is set, the
                 * value control.
                 */
                public ItemView(Context context, boolean sectionHeader) {
                        // The theme attribute differs for headers and normal rows, so the two
                        // kinds can be styled apart.
                        super(context, null, (sectionHeader ? R.attr.settingsSectionHeaderStyle : R.attr.settingsItemStyle));

                        mContainerView = new ContainerView(context);
                        mIsSectionHeader = sectionHeader;
                        
                        mIconView = new ImageView(context);
                        mIconView.setVisibility(GONE);
                        mIconView.setPadding(0, 0, 15, 0);
                        
                        // Only normal rows start selectable and interactive; header rows keep both
                        // flags false.
                        if (!sectionHeader) {
                                mSelectable = true;
                                mUserInteractionEnabled = true;
                                
                                mSelectionButton = new ImageView(context);
                                mSelectionButton.setVisibility(GONE);
                                mSelectionButton.setPadding(0, 0, 15, 0);
                                
                                mPrimaryLabel = new PrimaryTextLabel(context);
                                mSecondaryLabel = new SecondaryTextLabel(context);
                                mSecondaryLabel.setVisibility(GONE);
                                
                                mLabelContainer = new LinearLayout(context);
                                mLabelContainer.setOrientation(LinearLayout.VERTICAL);
                                mLabelContainer.setGravity(Gravity.CENTER_VERTICAL);
                                
                                mLabelContainer.addView(mPrimaryLabel, new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT, 
                                                LinearLayout.LayoutParams.WRAP_CONTENT));
                                
                                // Decides up front whether the secondary label is attached under
                                // the primary one, based on screen size.
                                setShowSecondaryTextAnyway(false);
                                
                                mContainerView.addView(mSelectionButton, new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT, 
                                                LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
                                mContainerView.addView(mIconView, new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT, 
                                                LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
                                // Zero width with weight 1 lets the labels take all space left
                                // after the fixed-width pieces and the value area.
                                mContainerView.addView(mLabelContainer, new LinearLayout.LayoutParams(
                                                0,
                                                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                                mContainerView.setGravity(Gravity.CENTER_VERTICAL);
                        }
                        else {
                                // Allow icons for the group views.
                                SectionLabel sectionTitle = new SectionLabel(context);
                                // Header rows have no selection mark, secondary label or label
                                // container; the section title itself acts as the primary label.
                                mContainerView.addView(mIconView, new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT, 
                                                LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
                                mContainerView.addView(sectionTitle, new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT, 
                                                LinearLayout.LayoutParams.MATCH_PARENT));
                                mPrimaryLabel = sectionTitle;
                                mSecondaryLabel = null;
                                mSelectionButton = null;
                                mLabelContainer = null;
                        }
                        
                        addView(mContainerView);
                }
                
                
                public void setPrimaryText(String text) {
                        // A null title is stored as an empty string, so getPrimaryText never
                        // returns null.
                        mPrimaryLabel.setText(text != null ? text : "");
                }
                
                
                public String getPrimaryText() {
                        return mPrimaryLabel.getText().toString();
                }
                
                
                public void setSecondaryText(String text) {
                        // Blank text hides the secondary label; it can only appear when
                        // setShowSecondaryTextAnyway has attached it to the label container.
                        if (StringUtil.isNullOrEmpty(text, true)) {
                                mSecondaryLabel.setVisibility(GONE);
                        }
                        else {
                                mSecondaryLabel.setText(text != null ? text : "");
                                mSecondaryLabel.setVisibility(VISIBLE);
                        }
                }
                
                
                public void setShowSecondaryTextAnyway(boolean showAnyway) {
                        boolean add = false;
                        boolean remove = false;
                        // The secondary label counts as attached when it is the second child of
                        // the label container, right after the primary label.
                        boolean attached = mLabelContainer.getChildCount() > 1 && mLabelContainer.getChildAt(1) == mSecondaryLabel;
                        
                        // Large and extra large screens always keep the secondary label; on
                        // smaller screens it is shown only when asked for, and adding or removing
                        // happens only when the state actually changes, so repeated calls do not
                        // add it twice.
                        if (showAnyway || ScreenFormFactor.isLargeOrXLarge()) {
                                add = !attached;
                        }
                        else {
                                remove = attached;
                        }
                        
                        if (add) {
                                mLabelContainer.addView(mSecondaryLabel, new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT));
                        }
                        
                        if (remove) {
                                UIUtil.removeViewFromParent(mSecondaryLabel);
                        }
                }
                
                
                /**
                 * Refreshes the control so a check box or disclosure arrow reflects the new
                 * enabled state at once.
                 */
                public void setUserInteractionEnabled(boolean flag) {
                        mUserInteractionEnabled = flag;
                        visualiseValue();
                }
                
                
                public boolean isUserInteractionEnabled() {
                        return mUserInteractionEnabled;
                }
                
                
                /**
                 * Stores any object and redraws; the type of the value is not checked here, and
                 * the getters below convert it on read.
                 */
                public void setValue(Object value) {
                        mValue = value;
                        visualiseValue();
                }
                
                
                public Object getValue() {
                        return mValue;
                }
                
                
                public void setValueEditable(boolean flag) {
                        mValueEditable = flag;
                }
                
                
                public boolean isValueEditable() {
                        return mValueEditable;
                }
                
                
                /**
                 * Null becomes an empty string; anything else uses its toString.
                 */
                public String getStringValue() {
                        String value = "";
                        Object obj = getValue();
                        
                        if (obj != null) {
                                value = obj.toString();
                        }
                        
                        return value;
                }
                
                
                /**
                 * An Integer is returned directly, other values are parsed from their text, and a
                 * failed parse is logged and gives 0. For example "12" gives 12, while "1.5" or a
                 * Double 3.0 (text "3.0") both fail to parse and give 0.
                 */
                public int getIntValue() {
                        int value = 0;
                        Object obj = getValue();
                        
                        if (obj instanceof Integer) {
                                value = (Integer) obj;
                        }
                        else if (obj != null) {
                                try {
                                        value = Integer.parseInt(obj.toString());
                                } catch (Exception e) {
                                        Log.log("SettingsView", e);
                                }
                        }
                        
                        return value;
                }
                
                
                /**
                 * A Boolean is returned as is; other values count as true only if their trimmed,
                 * lower-cased text is exactly true, so " TRUE " gives true while "yes" or 1 give
                 * false.
                 */
                public boolean getBooleanValue() {
                        boolean value = false;
                        Object obj = getValue();
                        
                        if (obj instanceof Boolean) {
                                value = (Boolean) obj;
                        }
                        else if (obj != null) {
                                String text = StringUtil.toLowerInvariant(obj.toString()).trim();
                                if ("true".equals(text)) {
                                        value = true;
                                }
                        }
                        
                        return value;
                }
                
                
                /**
                 * Row layout that limits the value control to half the row width so long values
                 * cannot crowd out the labels.
                 */
                private class ContainerView extends LinearLayout {
                    public ContainerView(Context context) {
                            super(context);
                    }
                    
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        int w = MeasureSpec.getSize(widthMeasureSpec);
                        int h = MeasureSpec.getSize(heightMeasureSpec);
                        
                        ViewGroup contentContainerView = mContentContainerView;
                        
                        // Limit the value area to half of the row width.
                        if (contentContainerView != null) {
                                // Example: a 800 pixel row allows 400; a value measuring 520 is
                                // capped at 400, while one measuring 300 stays at wrap content.
                                int maxW = w / 2;
                                
                                int wSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
                                int hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
                                // The value area is measured first on its own, within the full row
                                // size, to learn its natural width before the row lays out all
                                // children.
                                contentContainerView.measure(wSpec, hSpec);
                                
                                int measuredWidth = contentContainerView.getMeasuredWidth();
                                
                                if (measuredWidth > maxW) {
                                        mContentLayoutParams.width = maxW;
                                }
                                else {
                                        mContentLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                }
                        }
                        
                        // The rewritten shared layout params take effect in this measure pass
                        // because the value container was added with that same params object.
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                }
                
                
                /**
                 * Replaces the row's trailing control: the old one and its container are detached
                 * first, then a non-null new one is wrapped in the reused container and appended
                 * at the end of the row.
                 */
                private void setContentView(View content) {
                        if (mContentView != null) {
                                mContentContainerView.removeView(mContentView);
                                mContainerView.removeView(mContentContainerView);
                                mContentView = null;
                        }
                        mContentView = content;
                        if (mContentView != null) {
                                if (mContentContainerView == null) {
                                        mContentContainerView = new LinearLayout(mContentView.getContext());
                                        // The container is made only once, with 18 pixels of left
                                        // padding separating the value from the labels.
                                        mContentContainerView.setPadding(18, 0, 0, 0);
                                }
                                mContentContainerView.addView(mContentView);
                                mContainerView.addView(mContentContainerView, mContentLayoutParams);
                        }
                }
        }
        
        
        /**
         * The item value decides the target. ViewControllerPresentationInfo carries its own dialog
         * flag, a bare ViewController is always pushed, and anything else does nothing. Nothing
         * happens unless the context is a com.obvavia Activity.
         */
        private void drilldown(ItemView item) {
                ViewControllerPresentationInfo info;
                ViewController viewController;
                boolean presentAsDialog;
                
                if (item.getValue() instanceof ViewControllerPresentationInfo) {
                        info = (ViewControllerPresentationInfo) item.getValue();
                        viewController = info.getViewController();
                        presentAsDialog = info.shouldPresentAsDialog();
                }
                else if (item.getValue() instanceof ViewController) {
                        info = null;
                        viewController = (ViewController) item.getValue();
                        presentAsDialog = false;
                }
                else {
                        info = null;
                        viewController = null;
                        presentAsDialog = false;
                }
                
                Context context = getContext();
                
                // Presentation needs the app's own Activity type; with any other context, or no
                // target, the tap does nothing.
                if (viewController != null && context instanceof Activity) {
                        Activity activity = (Activity) context;
                        
                        // The target controller is initialised with this view and the row before
                        // it is shown, so it can read or write the row's settings.
                        if (viewController instanceof ViewControllerInterface) {
                                ((ViewControllerInterface) viewController).onInitSettingsViewController(SettingsView.this, item);
                        }
                        
                        viewController.setEnableDuplicateInStack(false);
                        
                        // Pushed controllers join the activity's navigation stack; dialog ones are
                        // sized from the current screen size for the present orientation.
                        if (!presentAsDialog) {
                                activity.pushViewController(viewController);
                        }
                        else {
                                Size dialogSize = DefaultDimensions.screenSizeTakingOrientationIntoAccount();
                                activity.showViewControllerAsDialog(viewController, dialogSize, true, false);
                        }
                }
        }
        
        
        /**
         * Opens the shared text dialog for an editable row, filled with its current value and an
         * input type matching the row's value type; a non-editable row instead lets its handler
         * react to the touch.
         */
        private void editText(ItemView item) {
                ValueHandler handler = item.getValueHandler();
                
                if (item.isValueEditable()) {
                        boolean secureText = false;
                        Object obj = item.getValue();
                        
                        if (handler != null) {
                                secureText = handler.shouldHideInputText();
                                // The handler may turn the stored value into a different starting
                                // value for editing; a null result falls back to the stored value
                                // as text.
                                obj = handler.valueOnBeginEdit(obj);
                        }
                        
                        if (null == obj) {
                                obj = item.getStringValue();
                        }
                        
                        // The box is shared by all rows, so its text, input type and
                        // transformation are reset on every open instead of keeping the previous
                        // row's settings.
                        mTextBox.setText(obj.toString());
                        mTextBox.setInputType(InputType.TYPE_CLASS_TEXT);
                        
                        // Secure rows use password input variations and masking; other rows clear
                        // the transformation so masking from an earlier secure edit does not carry
                        // over.
                        if (secureText) {

                                switch (item.getValueType()) {
                                case TEXT:
                                        mTextBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                        break;
                                        
                                case NUMBER_WHOLE:
                                case NUMBER_DECIMAL:
                                        mTextBox.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                                        break;
                                        
                                }
                                
                                mTextBox.setTransformationMethod(PasswordTransformationMethod.getInstance());
                                
                        } else {
                                
                                switch (item.getValueType()) {
                                case TEXT:
                                        mTextBox.setInputType(InputType.TYPE_CLASS_TEXT);
                                        break;
                                        
                                case NUMBER_DECIMAL:
                                        mTextBox.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                        break;
                                case NUMBER_WHOLE:
                                        mTextBox.setInputType(InputType.TYPE_CLASS_NUMBER);
                                        break;
                                        
                                }
                                
                                mTextBox.setTransformationMethod(null);
                        }
                        
                        // The tag records which row is being edited; endEditText reads it back and
                        // onDismiss clears it.
                        mEditTextDialog.setContentSize(new Size(600, 0));
                        mEditTextDialog.setTag(item);
                        mEditTextDialog.setTitle(item.getPrimaryText());
                        mEditTextDialog.show(getContext());
                        
                        mTextBox.requestFocus();
                }
                else if (handler != null) {
                        if (handler.onTouch()) {
                                item.visualiseValue();
                        }
                }
        }
        
        
        /**
         * Writes the box's text into the row being edited; the stored value becomes a String even
         * for number rows, and getIntValue parses it later.
         */
        private void endEditText(boolean closeKeyboard) {
                ItemView item = (ItemView) mEditTextDialog.getTag();
                item.setValue(mTextBox.getText().toString());
                // The OK button path passes false because the dialog is already closing; the
                // keyboard Done path passes true so the dialog is closed here.
                if (closeKeyboard) {
                        mEditTextDialog.dismiss();
                }
        }
        
        
        /**
         * Only an ActionHandler stored as the row's value is run; any other value makes the click
         * do nothing.
         */
        private void runAction(ItemView item) {
                if (item != null && item.getValue() instanceof ActionHandler) {
                        ((ActionHandler) item.getValue()).onRunAction(this, item);
                }
        }
        
        
        /**
         * One shared object that receives list taps and long presses, dialog dismissal, every
         * row's check box changes and the Done key from the text box.
         */
        private class InternalListener implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
                        CommonDialog.OnDismissListener, CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener {
                
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (position >= 0 && position < mItemViews.size()) {
                                ItemView item = (ItemView) view;
                                
                                // A tap first tries to select the row; selectItem ignores it when
                                // selection is off, the row is a header or it is not selectable.
                                selectItem(item, false);
                                
                                // In a selectable list a tap on a selectable row only selects it,
                                // and its action is reached by long press; otherwise the tap runs
                                // the action directly.
                                if (!(mSelectable && item.isSelectable())) {
                                        handleClick(item);
                                }
                        }
                }

                
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        boolean handled = false;
                        
                        if (position >= 0 && position < mItemViews.size()) {
                                ItemView item = (ItemView) view;
                                
                                // Long press is only handled for selectable rows in a selectable
                                // list; returning false otherwise lets the normal click follow.
                                if (mSelectable && item.isSelectable()) {
                                        handleClick(item);
                                        handled = true;
                                }
                        }
                        
                        return handled;
                }
                
                
                public void onDismiss(CommonDialog sender, EventInfo info, CommonDialog.ButtonItem button) {
                        // Only the OK button commits the edit; Cancel, or a dismissal without a
                        // button, throws the typed text away.
                        if (button != null && button.getID() == CommonDialog.BUTTONID_OK) {
                                endEditText(false);
                        }
                        
                        mEditTextDialog.setTag(null);
                }
                
                
                /**
                 * Stores the new state as a Boolean value and then tells the row's handler, so the
                 * handler sees the value already updated.
                 */
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ItemView item = (ItemView) buttonView.getTag();
                        item.setValue(isChecked);
                        
                        if (item.getValueHandler() != null) {
                                item.getValueHandler().onChecked(isChecked);
                        }
                }

                
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        
                        // Done hides the soft keyboard, commits the text and closes the dialog;
                        // other editor actions keep default handling.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                endEditText(true);
                                handled = true;
                        }
                        
                        return handled;
                }
        }
        
        
        /**
         * View-wide switch for selection; when false, no row can be selected and every tap runs
         * the row's action.
         */
        private boolean mSelectable;
        /**
         * Display order of all rows, headers included; the adapter reads it directly, so the list
         * changes only after visualise is called.
         */
        private final ArrayList<ItemView> mItemViews = new ArrayList<ItemView>();
        /**
         * The one selected row, or null before any selection.
         */
        private ItemView mSelectedItem;
        private final InternalListener mInternalListener = new InternalListener();
        private OnItemSelectedListener mOnItemSelectedListener;
        /**
         * Edit dialog and its text box are created once and shared by every text and number row.
         */
        private final CommonDialog mEditTextDialog;
        private final Adapter mAdapter;
        private final EditText mTextBox;
        private final ListView mListView;
        
        
        public SettingsView(Context context) {
                this(context, null);
        }
        
        
        public SettingsView(Context context, AttributeSet attrs) {
                this(context, attrs, R.attr.settingsViewStyle);
        }

        
        /**
         * Creates the list with its adapter and the shared listener, then builds the edit dialog
         * with OK and Cancel around the text box.
         */
        public SettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
                super(context, attrs, defStyleAttr);
                
                mEditTextDialog = new CommonDialog();
                mAdapter = new Adapter();
                
                ListView listView = new SettingsListView(context);
                listView.setAdapter(mAdapter);
                listView.setOnItemClickListener(mInternalListener);
                listView.setOnItemLongClickListener(mInternalListener);
                // A cache colour hint of 0 is transparent, so the list background can show through
                // while scrolling.
                listView.setCacheColorHint(0);
                setChildView(listView);
                mListView = listView;
                
                mTextBox = new TextBox(context);
                mTextBox.setOnEditorActionListener(mInternalListener);
                // The Done key is what onEditorAction listens for to commit and close.
                mTextBox.setImeOptions(EditorInfo.IME_ACTION_DONE);
                mEditTextDialog.setButtons(CommonDialog.BUTTON_OK, CommonDialog.BUTTON_CANCEL);
                mEditTextDialog.setContentView(mTextBox);
                mEditTextDialog.setOnDismissListener(mInternalListener);
        }

        
        public void setSelectable(boolean selectable) {
                mSelectable = selectable;
        }
        
        
        /**
         * Must be called after adding or removing rows so the list picks up changes to the row
         * list.
         */
        public void visualise() {
                mAdapter.notifyDataSetChanged();
        }
        
        
        /**
         * Creates a detached normal row; it appears only once passed to an add method and
         * visualise is called.
         */
        public SettingsItem newItem() {
                return new ItemView(getContext(), false);
        }

        
        public SettingsItem newSectionHeaderItem() {
                return new ItemView(getContext(), true);
        }
        
        
        /**
         * Inserts before an existing row, or appends at the end when that row is not in the list;
         * the section number of the new row is not used.
         */
        public void addItemBeforeItem(SettingsItem newItem, SettingsItem existingItem) {
                ItemView item0 = (ItemView) newItem;
                int index = mItemViews.indexOf(existingItem);
                
                if (index >= 0) {
                        mItemViews.add(index, item0);
                }
                else {
                        mItemViews.add(item0);
                }
        }
        

        /**
         * Places the row right after the last row already in the same section, header included, or
         * at the end if no such row exists. With rows [header 0, A in 0, header 1, B in 1], a new
         * row in section 0 lands at index 2, before header 1.
         */
        public void addItem(SettingsItem newItem) {
                ItemView item0 = (ItemView) newItem;
                int count = mItemViews.size();
                int section = item0.getSection();
                int itemIndex = count;
                
                for (int i = count - 1; i >= 0; i--) {
                        ItemView item1 = mItemViews.get(i);
                        if (item1.getSection() == section) {
                                itemIndex = i + 1;
                                break;
                        }
                }
                
                // A match always yields an index of at least 1, so 0 only occurs for an empty
                // list, and an index equal to the size means appending either way.
                if (itemIndex != 0 && itemIndex != count) {
                        mItemViews.add(itemIndex, item0);
                }
                else {
                        mItemViews.add(item0);
                }
        }

        
        /**
         * Convenience builder that configures a new row and places it by section.
         */
        public SettingsItem addItem(
                        int id, 
                        Object data,
                        int section, 
                        String primaryText, 
                        String secondaryText, 
                        Drawable iconDrawable,
                        ValueType valueType, 
                        ValueHandler valueHandler, 
                        Object value, 
                        boolean userIntractionEnabled) {
                SettingsItem item = newItem();
                item.setId(id);
                item.setData(data);
                // The handler is set before the type and value so the first display of the value
                // already uses its display text.
                item.setValueHandler(valueHandler);
                item.setSection(section);
                item.setIconDrawable(iconDrawable);
                // The type goes before the value so the control exists when setValue redraws it.
                item.setValueType(valueType);
                item.setValue(value);
                item.setPrimaryText(primaryText);
                item.setSecondaryText(secondaryText);
                item.setUserInteractionEnabled(userIntractionEnabled);
                addItem(item);
                return item;
        }

        
        /**
         * Same as the text version, with both texts looked up from string resources first.
         */
        public SettingsItem addItem(
                        int id, 
                        Object data, 
                        int section,
                        int primaryTextResID, 
                        int secondaryTextResID, 
                        Drawable iconDrawable,
                        ValueType valueType, 
                        ValueHandler valueHandler, 
                        Object value, 
                        boolean userInteractionEnabled) {
                String primaryText = AppResourceManager.getString(primaryTextResID);
                String secondaryText = AppResourceManager.getString(secondaryTextResID);
                return addItem(id, data, section, primaryText, secondaryText, iconDrawable, valueType, valueHandler, value, userInteractionEnabled);
        }

        
        /**
         * Removes the first row with that id; the list shows the change after visualise.
         */
        public void deleteItemByID(int id) {
                ItemView view = findViewWithID(id);
                if (view != null) {
                        mItemViews.remove(view);
                }
        }

        
        public void deleteItemByData(Object userData) {
                ItemView view = findViewWithData(userData);
                if (view != null) {
                        mItemViews.remove(view);
                }
        }
        
        
        /**
         * Headers are always appended at the end, unlike addItem, so sections must be started in
         * display order.
         */
        public void addSectionHeader(int section, String title) {
                ItemView item = (ItemView) newSectionHeaderItem();
                item.setPrimaryText(title);
                item.setSection(section);
                mItemViews.add(item);
        }
        
        
        public void addSectionHeader(int section, int titleResID) {
                addSectionHeader(section, AppResourceManager.getString(titleResID));
        }

        
        /**
         * Returns the first row with that id; 0 never matches, so rows without an id cannot be
         * found this way.
         */
        private ItemView findViewWithID(int id) {
                ItemView item = null;
                
                if (id != 0) {
                        for (ItemView i : mItemViews) {
                                if (i.getId() == id) {
                                        item = i;
                                        break;
                                }
                        }
                }
                
                return item;
        }
        
        public SettingsItem getItemByID(int id) {
                return findViewWithID(id);
        }
                
        
        public SettingsItem getItemByData(Object userData) {
                return findViewWithData(userData);
        }
        
        
        /**
         * Returns the first row whose data equals the given object by ObjectUtil.equals; a null
         * argument finds nothing.
         */
        private ItemView findViewWithData(Object userData) {
                ItemView item = null;
                
                if (userData != null) {
                        for (ItemView i : mItemViews) {
                                if (ObjectUtil.equals(i.getData(), userData)) {
                                        item = i;
                                        break;
                                }
                        }
                }
                
                return item;
        }
        
        
        /**
         * Ignored when selection is off; an unknown id gives null, which selectItem ignores, so
         * the old selection stays.
         */
        public void setSelectionByID(int id) {
                if (mSelectable) {
                        ItemView item = findViewWithID(id);
                        selectItem(item, true);
                }
        }
        
        public void setSelectionByData(Object userData) {
                if (mSelectable) {
                        ItemView item = findViewWithData(userData);
                        selectItem(item, true);
                }
        }
        

        /**
         * Returns a new list holding the rows, so adding or removing in it does not change this
         * view.
         */
        public Collection<SettingsItem> getAllItems() {
                ArrayList<SettingsItem> list = new ArrayList<SettingsItem>();
                for (SettingsItem i : mItemViews) {
                        list.add(i);
                }
                return list;
        }
        
        
        public void setSelection(SettingsItem item) {
                selectItem((ItemView) item, true);
        }
        
        
        /**
         * Records the new selection and updates checkmarks and the listener; headers and
         * non-selectable rows are ignored.
         */
        private void selectItem(ItemView item, boolean programmatic) {
                if (mSelectable && item != null) {
                        if (!item.isSectionHeader() && item.isSelectable()) {
                                ItemView oldSelection = mSelectedItem;
                                mSelectedItem = item;
                                visualiseItemSelectionChange(oldSelection, programmatic);
                        }
                }
        }
        
        
        /**
         * Gives 0 when selection is off or nothing is selected, which matches findViewWithID
         * treating 0 as no id.
         */
        public int getSelectionID() {
                return mSelectable && mSelectedItem != null ? mSelectedItem.getId() : 0;
        }
        
        
        /**
         * Does nothing when the same row is chosen again, so reselecting a row fires no listener
         * call.
         */
        private void visualiseItemSelectionChange(ItemView oldSelection, boolean programmatic) {
                if (mSelectable && oldSelection != mSelectedItem) {
                        if (oldSelection != null) {
                                oldSelection.setItemSelected(false);
                        }
                        
                        // Programmatic calls from the setSelection methods are reported
                        // differently from list taps.
                        EventInfo info = programmatic ? EventInfo.PROGRAMMATIC : EventInfo.USER_INTERACTION;
                        
                        if (mSelectedItem == null) {
                                if (mOnItemSelectedListener != null) {
                                        mOnItemSelectedListener.onNothingSelected(this, info);
                                }
                        }
                        else {
                                if (mSelectedItem != null) {
                                        mSelectedItem.setItemSelected(true);
                                }
                                
                                if (mOnItemSelectedListener != null) {
                                        mOnItemSelectedListener.onItemSelected(this, info, mSelectedItem.getId(), mSelectedItem.getData());
                                }
                        }
                }
        }

        
        /**
         * Runs a row's behaviour by value type, but only for non-header rows that allow user
         * interaction.
         */
        private void handleClick(ItemView view) {
                boolean okToProceed = !view.isSectionHeader() && view.isUserInteractionEnabled();
                
                if (okToProceed) {
                        switch (view.getValueType()) {
                        // Boolean rows change through their check box, so a row click does nothing
                        // for them.
                        case NONE:
                        case BOOLEAN:
                                break;
                                
                        case DRILLDOWN:
                                drilldown(view);
                                break;
                                
                        case ACTION:
                                runAction(view);
                                break;
                                
                        case TEXT:
                        case NUMBER_WHOLE:
                        case NUMBER_DECIMAL:
                                editText(view);
                                break;
                        }
                }
        }
        
        
        /**
         * Only one listener is kept; a new call replaces the previous one, and null stops
         * notifications.
         */
        public void setOnItemSelectedListener(OnItemSelectedListener listener) {
                mOnItemSelectedListener = listener;
        }
        
        
        
}
