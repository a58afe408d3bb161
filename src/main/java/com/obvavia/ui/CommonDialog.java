/*
 * Shows modal message dialogs in two ways. Static helpers wrap the platform AlertDialog for
 * yes/no, OK/cancel and OK prompts. Configurable instances build their own view tree, with
 * optional content or message text above a row or column of buttons, and show it as a platform
 * Dialog or a Popover. Shown dialogs are pushed onto the front of one shared static list and
 * removed when a helper's button closes them or an instance reports its dismissal, so topDialog
 * gives the newest still open. An instance is set up with setters before show; button clicks and
 * dismissals all end in dialogDismissed, which reports the clicked ButtonItem to the
 * OnDismissListener and drops the dialog references.
 */
package com.obvavia.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvavia.AppResourceManager;
import com.obvavia.Application;
import com.obvavia.EventInfo;
import com.obvavia.StringUtil;
import com.obvavia.drawing.AbsLayoutParams;
import com.obvavia.drawing.ColorUtil;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.drawing.Padding;
import com.obvavia.drawing.Point;
import com.obvavia.drawing.Size;
import com.obvavia.longrange.R;

import java.util.ArrayList;

/**
 * DialogInterface here resolves to the com.obvavia.ui type of that name, because
 * android.content.DialogInterface is not imported; the platform interface is always written out in
 * full below.
 */
public class CommonDialog implements DialogInterface {
    /**
     * HORIZONTAL puts the buttons in a centered LinearLayoutWithWrapping, and VERTICAL puts them
     * in a centered single-column LinearLayout; generateDialogContent reads the choice.
     */
    public static enum ButtonsOrientation {
        HORIZONTAL,
        VERTICAL
    };

    /**
     * Only show(Context) reads this; show(Context, Style) always builds a platform Dialog whatever
     * is set here.
     */
    public static enum DialogStyle {
        DIALOG,
        POPOVER
    };

    /**
     * These are the ids of the predefined ButtonItems below; custom items choose their own ids,
     * and nothing here checks them against these values.
     */
    public static final int BUTTONID_OK = -1;
    public static final int BUTTONID_CANCEL = -2;
    public static final int BUTTONID_YES = -3;
    public static final int BUTTONID_NO = -4;

    /**
     * The texts are resolved through AppResourceManager once, when the class is initialized, and
     * kept as strings afterward. These shared instances are matched by identity wherever buttons
     * are looked up, since ButtonItem defines no equals.
     */
    public static final ButtonItem BUTTON_OK = new ButtonItem(BUTTONID_OK, android.R.string.ok);
    public static final ButtonItem BUTTON_CANCEL = new ButtonItem(BUTTONID_CANCEL, android.R.string.cancel);
    public static final ButtonItem BUTTON_YES = new ButtonItem(BUTTONID_YES, R.string.mobilecore_button_yes);
    public static final ButtonItem BUTTON_NO = new ButtonItem(BUTTONID_NO, R.string.mobilecore_button_no);
    /**
     * setButtons stores whatever array it is given, so passing one of these arrays shares it with
     * every other dialog that uses it.
     */
    public static final ButtonItem[] BUTTONS_YES_NO = new ButtonItem[]{BUTTON_YES, BUTTON_NO};
    public static final ButtonItem[] BUTTONS_OK_CANCEL = new ButtonItem[]{BUTTON_OK, BUTTON_CANCEL};
    public static final ButtonItem[] BUTTONS_YES_NO_CANCEL = new ButtonItem[]{BUTTON_YES, BUTTON_NO, BUTTON_CANCEL};

    /**
     * Pairs a button's text and id with its dismiss flag and an optional tag. Each on-screen
     * Button carries its ButtonItem as its view tag, which is how clicks and enable/show calls
     * find their way back to the item.
     */
    public static class ButtonItem {
        private String mText;
        private int mID;
        private boolean mDismissDialogOnClick;
        private Object mTag;

        /**
         * Id 0, empty text, and a click dismisses the dialog.
         */
        public ButtonItem() {
            this(0, "", true);
        }

        public ButtonItem(int ID, int textId) {
            this(ID, textId, true);
        }

        /**
         * The resource id is turned into a string here, so the item keeps the text in effect at
         * construction time.
         */
        public ButtonItem(int ID, int textId, boolean dismissDialogOnClick) {
            this(ID, AppResourceManager.getString(textId), dismissDialogOnClick);
        }

        public ButtonItem(int ID, int textId, boolean dismissDialogOnClick, Object tag) {
            this(ID, AppResourceManager.getString(textId), dismissDialogOnClick, tag);
        }

        public ButtonItem(int ID, String text) {
            this(ID, text, true);
        }

        public ButtonItem(int ID, String text, boolean dismissDialogOnClick) {
            this(ID, text, dismissDialogOnClick, null);
        }

        public ButtonItem(int ID, String text, boolean dismissDialogOnClick, Object tag) {
            mText = text;
            mID = ID;
            mDismissDialogOnClick = dismissDialogOnClick;
            mTag = tag;
        }

        public int getID() {
            return mID;
        }

        public Object getTag() {
            return mTag;
        }

        /**
         * The id is only read by callers; nothing in this class compares ids.
         */
        public void setID(int iD) {
            mID = iD;
        }

        public String getText() {
            return mText;
        }

        /**
         * The text is copied into the Button when the dialog content is built, so a change after
         * show does not alter a button already on screen.
         */
        public void setText(String text) {
            mText = text;
        }

        /**
         * ButtonOnClickListener reads this flag at click time, so a change made while the dialog
         * is open applies to the next click.
         */
        public void setDismissDialogOnClick(boolean dismissDialogOnClick) {
            mDismissDialogOnClick = dismissDialogOnClick;
        }

        public boolean shouldDismissDialogOnClick() {
            return mDismissDialogOnClick;
        }

    }

    /**
     * Read only by show(Context, Style). Colors left at ColorUtil.UNDEFINED and font sizes of 0 or
     * less keep the defaults, and a null or zero-area size leaves the window size alone.
     */
    public static class Style {

        /**
         * Size unit type as pixel.
         */
        public static final int SizeUnitType_PIXEL = 0;

        /**
         * Size unit type as percentage.
         */
        public static final int SizeUnitType_PERCENTAGE = 1;

        /**
         * New CommonDialog Style
         */
        public Style() {
            // ColorUtil.UNDEFINED marks a color as unset, and ColorUtil.isUndefined checks for it. A font
            // size of -1, or any value of 0 or less, means keep the default.
            messageBoxBackgroundColor = ColorUtil.UNDEFINED;
            messageTextFontSize = -1;
            messageTextColor = ColorUtil.UNDEFINED;

            titleBackgroundColor = ColorUtil.UNDEFINED;
            titleTextColor = ColorUtil.UNDEFINED;
            titleFontSize = -1;
        }

        /**
         * Styles for buttons in the dialog. 
         * The index of each object in the array corresponds to the index of the buttons 
         * in the ButtonsContainer.
         */
        ArrayList<ButtonStyle> buttonStyles;

        /**
         * Message Box Background Color.
         */
        public int messageBoxBackgroundColor;

        /**
         * Message Font Size.
         */
        public int messageTextFontSize;

        /**
         * Message Text Color.
         */
        public int messageTextColor;

        /**
         * Message Box Size.
         */
        public Size messageBoxSize;

        /**
         * The size unit type which is used in the Message Box.
         * It is to specify the size is pixel or percentage.
         * 
         * The value must be one of :
         * CommonDialog.Style.SizeUnitType_PIXEL(0)
         * CommonDialog.Style.SizeUnitType_PERCENTAGE(1)
         */
        public int messageBoxSizeUnitType;

        /**
         * Title Box Background Color.
         */
        public int titleBackgroundColor;

        /**
         * Title Text Color.
         */
        public int titleTextColor;

        /**
         * Font Size for Title.
         */
        public int titleFontSize;

        /**
         * Uses the same unset markers as Style, and a null or zero-area size leaves the button at
         * its natural size.
         */
        public static class ButtonStyle {
            public ButtonStyle() {
                textColor = ColorUtil.UNDEFINED;
                backgroundColor = ColorUtil.UNDEFINED;
                textFontSize = -1;
            }

            /**
             * ButtonSize
             */
            public Size size;

            /**
             * The size unit type which is used in this button .
             * It is to specify the size is pixel or percentage.
             * 
             * The value must be one of :
             * CommonDialog.Style.SizeUnitType_PIXEL(0)
             * CommonDialog.Style.SizeUnitType_PERCENTAGE(1)
             */
            public int sizeUnitType;

            /**
             * Text Color
             */
            public int textColor;

            /**
             * Background Color
             */
            public int backgroundColor;

            /**
             * Font Size
             */
            public int textFontSize;

        }
    }

    /**
     * Holds AlertDialog, Dialog and Popover objects alike, newest at index 0, and is shared by
     * every caller in the process.
     */
    private static ArrayList<Object> mDialogList = new ArrayList<Object>();

    public static void askYesNo(Context context, int messageId, OnDismissListener l) {
        // android.R.id.empty is passed as the title id, which the title-id overloads take as no
        // title, so these overloads show no title of their own.
        askYesNo(context, messageId, android.R.id.empty, l);
    }

    /**
     * The listener receives a null CommonDialog because no instance exists here. which is compared
     * with -1, the platform's positive-button value, so Yes maps to BUTTON_YES and any other
     * button to BUTTON_NO.
     */
    public static void askYesNo(Context context, int messageId, int titleId, final OnDismissListener l) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(messageId);
        if (titleId != android.R.id.empty)
            builder.setTitle(titleId);
        // With cancelling off, the back key cannot close the dialog, so a button click is the only
        // way out, and that is also the only path that calls removeDialog.
        builder.setCancelable(false);
        android.content.DialogInterface.OnClickListener onclick = new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                dialog.dismiss();
                // The listener runs before removeDialog, so during the callback
                // isAnyMessageBoxVisible and topDialog still count this dialog.
                if (l != null)
                    l.onDismiss(null, EventInfo.USER_INTERACTION, which == -1 ? BUTTON_YES : BUTTON_NO);
                removeDialog(dialog);
            }
        };
        builder.setPositiveButton(BUTTON_YES.getText(), onclick);
        builder.setNegativeButton(BUTTON_NO.getText(), onclick);
        AlertDialog ad = builder.create();
        ad.show();
        // The dialog is registered after show(), so it is listed only once it is actually on
        // screen.
        addDialog(ad);
    }

    public static void askOKCancel(Context context, int messageId, OnDismissListener l) {
        askOKCancel(context, messageId, android.R.id.empty, l);
    }

    public static void askOKCancel(Context context, int messageId, int titleId, final OnDismissListener l) {
        // The ids are resolved to strings before the dialog is built, android.R.id.empty giving no
        // title, and the String overload does the rest.
        askOKCancel(context, AppResourceManager.getString(messageId),
                titleId == android.R.id.empty ? null : AppResourceManager.getString(titleId), l);
    }

    /**
     * Works like askYesNo, except the positive button maps to BUTTON_OK and any other button to
     * BUTTON_CANCEL. The labels come from the platform ok and cancel strings.
     */
    public static void askOKCancel(Context context, String message, String title, final OnDismissListener l) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setCancelable(false);
        android.content.DialogInterface.OnClickListener onclick = new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                dialog.dismiss();
                if (l != null)
                    l.onDismiss(null, EventInfo.USER_INTERACTION, which == -1 ? BUTTON_OK : BUTTON_CANCEL);
                removeDialog(dialog);
            }
        };
        builder.setPositiveButton(android.R.string.ok, onclick);
        builder.setNegativeButton(android.R.string.cancel, onclick);
        AlertDialog ad = builder.create();
        ad.show();
        addDialog(ad);
    }

    public static void askOK(Context context, int messageId, OnDismissListener l) {
        askOK(context, messageId, android.R.id.empty, l);
    }

    /**
     * There is a single button, so the listener always receives BUTTON_OK.
     */
    public static void askOK(Context context, int messageId, int titleId, final OnDismissListener l) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(messageId).setCancelable(false);
        if (titleId != android.R.id.empty)
            builder.setTitle(titleId);
        builder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                dialog.dismiss();
                if (l != null)
                    l.onDismiss(null, EventInfo.USER_INTERACTION, BUTTON_OK);
                removeDialog(dialog);
            }
        });
        AlertDialog ad = builder.create();
        ad.show();
        addDialog(ad);
    }

    /**
     * Returns the dialog so the caller can keep hold of it. No listener is involved, and only the
     * OK handler removes the dialog from the shared list.
     */
    public static AlertDialog askOK(Context context, String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message).setTitle(title).setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                dialog.dismiss();
                removeDialog(dialog);
            }
        });
        AlertDialog ad = builder.create();
        ad.show();
        addDialog(ad);
        return ad;
    }

    /**
     * Inserting at index 0 makes the list a stack, so topDialog returns the last dialog shown that
     * is still registered.
     */
    private static void addDialog(Object dialog) {
        mDialogList.add(0, dialog);
    }

    /**
     * Removes the first matching entry, and leaves the list unchanged when the dialog is not in
     * it.
     */
    private static void removeDialog(Object dialog) {
        mDialogList.remove(dialog);
    }

    public static boolean isAnyMessageBoxVisible() {
        return mDialogList.size() > 0;
    }

    public static Object topDialog() {
        return mDialogList.size() > 0 ? mDialogList.get(0) : null;
    }

    /**
     * Called on every button click before any dismissal, including clicks on buttons that keep the
     * dialog open.
     */
    public interface OnButtonClickListener {
        void onClick(CommonDialog dialog, ButtonItem clickedButton);
    }

    /**
     * dialog is null when the notice comes from one of the static helpers. buttonClicked is null
     * when the dialog closed without a button being recorded.
     */
    public interface OnDismissListener {
        public void onDismiss(CommonDialog dialog, EventInfo eventInfo, ButtonItem buttonClicked);
    }

    /**
     * Reads the ButtonItem from the clicked view's tag and runs the click listener first. If the
     * item dismisses, it detaches the dismiss listener before dismissing so
     * DialogOnDismissListener does not report a second time, then calls dialogDismissed itself so
     * the clicked item is passed on.
     */
    private class ButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Button button = ((Button)v);
            // A button that does not dismiss still leaves its item here, so a later back-key or
            // programmatic dismissal reports that item.
            mButtonClicked = (ButtonItem)button.getTag();
            if (mButtonClicked != null) {
                if (mOnButtonClickListener != null) {
                    mOnButtonClickListener.onClick(CommonDialog.this, mButtonClicked);
                }
                if (mButtonClicked.shouldDismissDialogOnClick()) {
                    if (mPopover != null) {
                        mPopover.setOnDismissListener(null);
                        mPopover.dismiss();
                    }
                    else if (mDialog != null) {
                        mDialog.setOnDismissListener(null);
                        mDialog.dismiss();
                    }
                    dialogDismissed(EventInfo.USER_INTERACTION);
                }
            }
        }
    }

    /**
     * Only AT_MOST specs are narrowed: each axis becomes EXACTLY the smaller of the offered size
     * and mContentSize. For example, AT_MOST 800 wide with a content width of 600 becomes EXACTLY
     * 600, while a content width of 0 leaves the spec untouched.
     */
    private class ContentContainerView extends ScrollingView {
        public ContentContainerView(Context context) {
            super(context);
        }

        /**
         * Override onMeasure to use the mContentSize , to limite the
         * scrollable region
         */
        @Override
        protected void onMeasure(int measureSpecWidth, int measureSpecHeight) {
            if (mContentSize != null) {
                if (MeasureSpec.getMode(measureSpecWidth) == MeasureSpec.AT_MOST && mContentSize.getWidth() > 0) {
                    measureSpecWidth = MeasureSpec.makeMeasureSpec(
                            Math.min(MeasureSpec.getSize(measureSpecWidth), mContentSize.getWidth()), MeasureSpec.EXACTLY);
                }

                if (MeasureSpec.getMode(measureSpecHeight) == MeasureSpec.AT_MOST && mContentSize.getHeight() > 0) {
                    measureSpecHeight = MeasureSpec.makeMeasureSpec(
                            Math.min(MeasureSpec.getSize(measureSpecHeight), mContentSize.getHeight()), MeasureSpec.EXACTLY);
                }
            }
            super.onMeasure(measureSpecWidth, measureSpecHeight);
        }
    }

    /**
     * Stacks its children top to bottom at one shared width. When they overflow the available
     * height it shrinks the tallest one step by step. onMeasure also works out each child's
     * position, which onLayout then applies.
     */
    private class VerticalLayout extends ViewGroup {
        public VerticalLayout(Context context) {
            super(context);
        }

        @Override
        @SuppressLint("DrawAllocation")
        protected void onMeasure(int measureSpecWidth, int measureSpecHeight) {
            Size specSize = Size.fromMeasureSpec(measureSpecWidth, measureSpecHeight);
            int childCount = getChildCount();
            int widthMode = MeasureSpec.getMode(measureSpecWidth);
            int heightMode = MeasureSpec.getMode(measureSpecHeight);
            int requestedWidth = specSize.getWidth() - getPaddingLeft() - getPaddingRight();
            int requestedHeight = specSize.getHeight() - getPaddingTop() - getPaddingBottom();
            int myMeasuredHeight = 0;
            int myMeasuredWidth = 0;

            // The first pass measures every child with the incoming specs to find the widest.
            // Under AT_MOST the width then shrinks to that widest child, so with 600 px available
            // and a widest child of 400, requestedWidth becomes 400.
            for (int i = 0; i < childCount; i++) {
                View view = getChildAt(i);
                view.measure(measureSpecWidth, measureSpecHeight);
                myMeasuredWidth = Math.max(myMeasuredWidth, view.getMeasuredWidth());
            }
            if (widthMode == MeasureSpec.AT_MOST)
                requestedWidth = Math.min(myMeasuredWidth, requestedWidth);

            // The second pass gives every child exactly the chosen width and an unbounded height,
            // and sums their natural heights.
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                int widthMeasureSpec = MeasureSpec.makeMeasureSpec(requestedWidth, MeasureSpec.EXACTLY);
                int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                child.measure(widthMeasureSpec, heightMeasureSpec);
                myMeasuredHeight += child.getMeasuredHeight();
            }

            // Shrink the tallest child by 10% until all children fit the available height
            if (myMeasuredHeight > requestedHeight && requestedHeight > 0) {
                // For example, with 500 px available and children of 300 and 400, the sum is 700.
                // The 400 child is remeasured with a limit of 360 and the estimate drops to 660.
                // Each later pass re-sums the real measured heights and shrinks the new tallest
                // child, until the total fits. requestedHeight stays 0 or below when the parent
                // gives no height, and then no shrinking happens.
                while (myMeasuredHeight > requestedHeight) {
                    int maxChildHeight = 0;
                    View heighestChild = null;
                    myMeasuredHeight = 0;
                    for (int i = 0; i < childCount; i++) {
                        View view = getChildAt(i);
                        int childHeight = view.getMeasuredHeight();
                        if (childHeight > maxChildHeight) {
                            heighestChild = view;
                            maxChildHeight = childHeight;
                        }
                        myMeasuredHeight += childHeight;
                    }
                    if (heighestChild != null) {
                        heighestChild.measure(MeasureSpec.makeMeasureSpec(requestedWidth, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec((int)(maxChildHeight * 0.9), heightMode));
                    }
                    // This estimates the new total for the loop test. The next pass recomputes it
                    // from the heights the children actually took.
                    myMeasuredHeight += (int)(maxChildHeight * 0.9) - maxChildHeight;
                }
            }
            // The reported height never exceeds the height the parent made available.
            myMeasuredHeight = requestedHeight < myMeasuredHeight ? requestedHeight : myMeasuredHeight;

            // Positions are stored in each child's layout params during measuring, so onLayout
            // relies on onMeasure having run first.
            int curLeft = getPaddingLeft();
            int curTop = getPaddingTop();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                AbsLayoutParams.setViewLayoutParamsUsingMeasuredSize(child, new Point(curLeft, curTop));
                curTop += child.getMeasuredHeight();
            }

            // EXACTLY takes the full spec size, AT_MOST adds the padding back to the content
            // width, and UNSPECIFIED reports the content width without padding. The height follows
            // the same rules.
            int requestedWidthToBeUsed = requestedWidth;
            if (widthMode == MeasureSpec.EXACTLY) {
                requestedWidthToBeUsed = specSize.getWidth();
            }
            else if (widthMode == MeasureSpec.AT_MOST) {
                requestedWidthToBeUsed = requestedWidthToBeUsed + getPaddingLeft() + getPaddingRight();
            }

            int requestedHeightToBeUsed = myMeasuredHeight;
            if (heightMode == MeasureSpec.EXACTLY) {
                requestedHeightToBeUsed = specSize.getHeight();
            }
            else if (heightMode == MeasureSpec.AT_MOST) {
                requestedHeightToBeUsed = requestedHeightToBeUsed + getPaddingTop() + getPaddingBottom();
            }

            setMeasuredDimension(requestedWidthToBeUsed, requestedHeightToBeUsed);
        }

        /**
         * The bounds passed in are ignored; each child is placed at the position stored during
         * onMeasure.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                AbsLayoutParams.layoutViewWithCurrentParams(child);
            }
        }
    }

    /**
     * One instance listens to both the Popover and the platform Dialog. Button clicks and
     * dismissWithClickedButtonIndex detach it before dismissing, so it reports only dismissals
     * started elsewhere, such as the back key on a Dialog, which always count as USER_INTERACTION.
     */
    private class DialogOnDismissListener implements Popover.OnDismissListener, android.content.DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(Popover popover, EventInfo eventinfo) {
            dialogDismissed(eventinfo);
        }

        @Override
        public void onDismiss(android.content.DialogInterface dialog) {
            dialogDismissed(EventInfo.USER_INTERACTION);
        }
    }

    private Object mTag;

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    private ButtonsOrientation mButtonsOrientation = ButtonsOrientation.HORIZONTAL;
    private DialogStyle mDialogStyle;
    private ButtonItem[] mCustomButtons;
    private OnButtonClickListener mOnButtonClickListener;
    private OnDismissListener mOnDismissListener;
    private Popover mPopover;
    private Dialog mDialog;
    private Padding mDialogPadding;
    private Size mContentSize;
    private String mMessage;
    /**
     * It can be replaced by the TextView built from mMessage, and once that happens later
     * setMessage calls no longer change what is shown.
     */
    private View mContentView;
    private ButtonItem mButtonClicked;
    private String mTitle;
    private boolean mAllowContentScrolling;
    /**
     * -1 means never set, so the platform default stays in place; 0 or 1 come from
     * setCanceledOnTouchOutside.
     */
    private int mCanceledOnTouchOutside;

    public CommonDialog() {
        mDialogStyle = DialogStyle.DIALOG;
        mCanceledOnTouchOutside = -1;
    }

    public void setDialogStyle(DialogStyle dialogStyle) {
        mDialogStyle = dialogStyle;
    }

    public void setButtonsOrientation(ButtonsOrientation buttonsOrientation) {
        mButtonsOrientation = buttonsOrientation;
    }

    /**
     * The array order sets both the on-screen button order and the index used by
     * dismissWithClickedButtonIndex.
     */
    public void setButtons(ButtonItem... customButtons) {
        mCustomButtons = customButtons;
    }

    /**
     * Remembered so the state also applies to Buttons built later. contains and remove match
     * ButtonItems by identity.
     */
    private final ArrayList<ButtonItem> mDisabledButtons = new ArrayList<CommonDialog.ButtonItem>();

    /**
     * Can be called before or after show. The state is recorded without duplicates, and an
     * existing Button is updated at once.
     */
    public void enableButton(ButtonItem button, boolean enable) {
        if (enable) {
            mDisabledButtons.remove(button);
        }
        else if (!mDisabledButtons.contains(button)) {
            mDisabledButtons.add(button);
        }

        Button b = findButtonForItem(button);
        if (b != null)
            b.setEnabled(enable);
    }

    private final ArrayList<ButtonItem> mHiddenButtons = new ArrayList<CommonDialog.ButtonItem>();

    /**
     * Works like enableButton; a hidden Button is set to GONE, so it takes no room in the layout.
     */
    public void showButton(ButtonItem button, boolean show) {
        if (show) {
            mHiddenButtons.remove(button);
        }
        else if (!mHiddenButtons.contains(button)) {
            mHiddenButtons.add(button);
        }

        Button b = findButtonForItem(button);
        if (b != null)
            b.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        mOnButtonClickListener = onButtonClickListener;
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setContentView(View contentView) {
        mContentView = contentView;
    }

    public View getContentView() {
        return mContentView;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setPadding(Padding padding) {
        mDialogPadding = (padding != null) ? padding.copy() : null;
    }

    /**
     * Only takes effect when the content container is measured under AT_MOST, and a dimension of 0
     * or less is ignored.
     */
    public void setContentSize(Size contentSize) {
        mContentSize = contentSize;
    }

    public void setAllowContentScrolling(boolean allowContentScrolling) {
        mAllowContentScrolling = allowContentScrolling;
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        mCanceledOnTouchOutside = cancel ? 1 : 0;
    }

    /**
     * Builds the tree that both show methods use: a VerticalLayout with 10 px default padding, the
     * content in a ContentContainerView, then the buttons in a ScrollView. show(Context, Style)
     * later inserts a title at index 0, above both.
     */
    private ViewGroup generateDialogContent(Context context) {
        ViewGroup ret = new VerticalLayout(context);
        if (mDialogPadding != null)
            mDialogPadding.applyPaddingToView(ret);
        else
            ret.setPadding(10, 10, 10, 10);

        // The message becomes the content only when no content view is set, so a content view
        // takes priority over setMessage.
        createDefaultContentView(context);
        if (mContentView != null) {
            // A view can have only one parent, so the content is detached from any earlier
            // container before it is added again, which lets the same instance be shown more than
            // once.
            UIUtil.removeViewFromParent(mContentView);

            ScrollingView sv = new ContentContainerView(context);
            if (!mAllowContentScrolling) {
                sv.disableScrolling(true);
            }
            // Horizontal scrolling is always off; vertical scrolling follows
            // setAllowContentScrolling.
            sv.disableHorizontalScrolling(true);
            sv.addView(mContentView);
            ret.addView(sv);
        }

        // generateButtons returns a fresh copy on each call, and no button area is built when no
        // buttons are set.
        if (generateButtons().size() > 0) {
            ScrollView sv = new ScrollView(context);
            if (mButtonsOrientation == ButtonsOrientation.HORIZONTAL) {
                LinearLayoutWithWrapping layout = new LinearLayoutWithWrapping(context);
                layout.setAlignment(HorizontalAlignment.CENTER);
                mButtonContainer = layout;
            }
            else {
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                mButtonContainer = layout;
            }

            // The 20 px top gap separating buttons from content is added only when there is
            // content above them.
            if (mContentView != null)
                mButtonContainer.setPadding(0, 20, 0, 0);

            for (ButtonItem buttonItem : generateButtons()) {
                Button button = new Button(context);
                // The tag links the view back to its item for ButtonOnClickListener and
                // findButtonForItem.
                button.setTag(buttonItem);
                button.setText(buttonItem.getText());
                button.setOnClickListener(mMyButtonClickListener);

                // Disabled and hidden states recorded before show are applied here, as each Button
                // is created.
                if (mDisabledButtons.contains(buttonItem)) {
                    button.setEnabled(false);
                }

                if (mHiddenButtons.contains(buttonItem)) {
                    button.setVisibility(View.GONE);
                }

                mButtonContainer.addView(button);
            }
            sv.addView(mButtonContainer);
            ret.addView(sv);
        }

        return ret;
    }

    private final ButtonOnClickListener mMyButtonClickListener = new ButtonOnClickListener();
    private ViewGroup mButtonContainer;

    /**
     * Builds the content and shows it as a Popover or a Dialog, registers it in the shared list,
     * and then clears any earlier clicked button, so this showing reports only clicks made during
     * it.
     */
    public void show(Context context) {
        ViewGroup dialogContent = generateDialogContent(context);
        if (mDialogStyle == DialogStyle.POPOVER) {
            mPopover = new Popover();
            mPopover.setOnDismissListener(mMyDialogDismissListener);
            mPopover.show(dialogContent);

            addDialog(mPopover);
        }
        else {
            // An existing Dialog is reused while it is still referenced. dialogDismissed clears
            // the reference, so a show after a dismissal creates a new one.
            if (mDialog == null)
                mDialog = new Dialog(context, R.style.Theme_Light_CommonDialog);

            // The no-title feature must be requested before setContentView, which the platform
            // requires, so this has to stay ahead of the content.
            if (mTitle == null || mTitle.length() == 0)
                mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // ADJUST_RESIZE makes the window shrink for the soft keyboard instead of being covered
            // by it.
            mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            mDialog.setTitle(mTitle);
            mDialog.setContentView(dialogContent);
            mDialog.setOnDismissListener(mMyDialogDismissListener);

            // Applied only when setCanceledOnTouchOutside was called, so 1 enables cancelling and
            // 0 disables it.
            if (mCanceledOnTouchOutside >= 0)
                mDialog.setCanceledOnTouchOutside(mCanceledOnTouchOutside != 0);

            mDialog.show();

            addDialog(mDialog);
        }
        mButtonClicked = null;
    }

    /**
     * Always uses a new platform Dialog with no system title. It zeroes the content padding,
     * overriding setPadding, and shows the dialog before styling it. A null style leaves the
     * dialog plain. Any title is drawn as a TextView at the top of the content.
     */
    public void show(final Context context, Style style) {

        ViewGroup dialogContent = generateDialogContent(context);
        dialogContent.setPadding(0, 0, 0, 0);

        mDialog = new Dialog(context, R.style.Theme_Light_CommonDialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mDialog.setOnDismissListener(mMyDialogDismissListener);
        mDialog.setContentView(dialogContent);
        mDialog.show();

        addDialog(mDialog);

        if (style == null)
            return;

        /*
         * ScreenResolution
         */
        DisplayMetrics disp = new DisplayMetrics();
        Application.getWindowManager().getDefaultDisplay().getMetrics(disp);
        int dispHeight = disp.heightPixels;
        int dispWidth = disp.widthPixels;

        /*
         * MessageBoxSize
         */
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Starts from the window's current attributes so that only gravity and size change.
        lp.copyFrom(mDialog.getWindow().getAttributes());
        lp.gravity = Gravity.CENTER;
        // Any unit type other than PERCENTAGE is treated as dp and converted to pixels. In
        // percentage mode, 80 by 50 on a 1080 by 1920 display gives 864 by 960.
        if (style.messageBoxSize != null && !style.messageBoxSize.hasZeroArea()) {
            if (style.messageBoxSizeUnitType != Style.SizeUnitType_PERCENTAGE) {
                lp.width = (int)Application.convertDpToPixel(style.messageBoxSize.getWidth());
                lp.height = (int)Application.convertDpToPixel(style.messageBoxSize.getHeight());
            }
            else {
                lp.width = dispWidth * style.messageBoxSize.getWidth() / 100;
                lp.height = dispHeight * style.messageBoxSize.getHeight() / 100;
            }
            // Without a size, lp keeps the copied values, which the percentage button sizes below
            // then use. If those values are negative layout constants, the percentage works out to
            // 0 or less and the button size is skipped.
            mDialog.getWindow().setAttributes(lp);
        }

        /*
         * Message Box Background Color.
         */
        if (dialogContent != null)
            if (!ColorUtil.isUndefined(style.messageBoxBackgroundColor)) {
                dialogContent.setBackgroundColor(style.messageBoxBackgroundColor);
            }

        /*
         * TitleColor
         */
        if (mTitle != null && mTitle.length() > 0) {
            // 16 dp padding on every side. The text defaults to size 22 in sp and the
            // holo_blue_light color on white, unless the style sets them.
            TextView title_view = new TextView(context);
            title_view.setText(mTitle);
            int padding = (int)Application.convertDpToPixel(16);
            title_view.setPadding(padding, padding, padding, padding);

            // Font Size for Title
            title_view.setTextSize(style.titleFontSize > 0 ? style.titleFontSize : 22);

            // Title Text Color
            if (ColorUtil.isUndefined(style.titleTextColor))
                title_view.setTextColor(context.getResources().getColor(android.R.color.holo_blue_light, null));
            else
                title_view.setTextColor(style.titleTextColor);

            // Background Color
            if (ColorUtil.isUndefined(style.titleBackgroundColor))
                title_view.setBackgroundColor(0xffffffff);
            else
                title_view.setBackgroundColor(style.titleBackgroundColor);

            // Index 0 puts the title above the content and buttons inside the VerticalLayout.
            dialogContent.addView(title_view, 0);
        }

        /*
         * Message Text Color
         */
        if (mContentView instanceof TextView) {
            int padding = (int)Application.convertDpToPixel(5);
            TextView message = (TextView)mContentView;
            message.setPadding(padding, padding, padding, padding);

            if (!ColorUtil.isUndefined(style.messageTextColor))
                message.setTextColor(style.messageTextColor);

            if (style.messageTextFontSize > 0) {
                message.setTextSize(style.messageTextFontSize);
            }
        }

        // Buttons are styled by their position in the container. Entry 0 of buttonStyles is the
        // fallback for positions past the end of the list, so with three buttons and two styles
        // the third button uses the first style.
        int buttonCount = mButtonContainer != null ? mButtonContainer.getChildCount() : 0;
        Style.ButtonStyle defaultButtonStyle;

        if (style.buttonStyles != null && style.buttonStyles.size() > 0)
            defaultButtonStyle = style.buttonStyles.get(0);
        else
            defaultButtonStyle = new Style.ButtonStyle();

        /*
         * Button size
         */
        for (int i = 0; i < buttonCount; i++) {
            View view = mButtonContainer.getChildAt(i);
            if (view instanceof Button) {
                Button button = (Button)view;

                Style.ButtonStyle buttonStyle;
                if (style.buttonStyles != null && style.buttonStyles.size() > i)
                    buttonStyle = style.buttonStyles.get(i);
                else
                    buttonStyle = defaultButtonStyle;

                if (buttonStyle.size != null && !buttonStyle.size.hasZeroArea()) {

                    int bWidth, bHeight;
                    if (buttonStyle.sizeUnitType != Style.SizeUnitType_PERCENTAGE) {
                        bWidth = (int)Application.convertDpToPixel(buttonStyle.size.getWidth());
                        bHeight = (int)Application.convertDpToPixel(buttonStyle.size.getHeight());
                    }
                    else {
                        // Percentages are taken of the dialog window size, not the display, so 40%
                        // of an 864 px window gives 345 px.
                        bWidth = lp.width * buttonStyle.size.getWidth() / 100;
                        bHeight = lp.height * buttonStyle.size.getHeight() / 100;
                    }
                    // Both dimensions must come out positive, or the button keeps its natural
                    // size.
                    if (bWidth > 0 && bHeight > 0) {
                        button.setWidth(bWidth);
                        button.setHeight(bHeight);
                    }
                }
                /*
                 * Background Color
                 */
                if (!ColorUtil.isUndefined(buttonStyle.backgroundColor)) {
                    button.setBackgroundColor(buttonStyle.backgroundColor);
                }

                /*
                 * Text Color
                 */
                if (!ColorUtil.isUndefined(buttonStyle.textColor)) {
                    button.setTextColor(buttonStyle.textColor);
                }

                /*
                 * Text Font Size
                 */
                if (buttonStyle.textFontSize > 0) {
                    button.setTextSize(buttonStyle.textFontSize);
                }
            }
        }
    }

    /**
     * Matches the view tag by identity and returns null before the first show or when the item is
     * not among the buttons.
     */
    private Button findButtonForItem(ButtonItem button) {
        if (mButtonContainer != null) {
            int count = mButtonContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = mButtonContainer.getChildAt(i);
                if (v instanceof Button) {
                    if (v.getTag() == button) {
                        return (Button)v;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Nothing is built when StringUtil rejects the message or when a content view already exists.
     */
    private void createDefaultContentView(Context context) {
        if (mContentView == null && !StringUtil.isNullOrEmpty(mMessage, true)) {
            TextView view = new TextView(context, null, R.attr.simpleDialogMessageTextStyle);
            view.setText(mMessage);
            mContentView = view;
        }
    }

    /**
     * True from show until dialogDismissed clears both references, including while the
     * OnDismissListener is running.
     */
    public boolean isPresented() {
        return mPopover != null || mDialog != null;
    }

    /**
     * Dismiss this Dialog.
     * @param buttonIndex The button index that's assumed to have been clicked. Simulates user clicking the provided
     *            button. If buttonIndex is less than 0, the dialog will be dismissed without any actual button click.
     */
    public void dismissWithClickedButtonIndex(int buttonIndex) {
        // Does nothing unless the dialog is presented. The dismiss listener is detached before
        // dismissing so that dialogDismissed runs only once, with PROGRAMMATIC.
        if (isPresented()) {
            if (mPopover != null) {
                mPopover.setOnDismissListener(null);
                mPopover.dismiss();
            }
            else if (mDialog != null) {
                mDialog.setOnDismissListener(null);
                mDialog.dismiss();
            }

            // buttonIndex is the button's position among the buttons set, e.g. index 0 on an
            // OK/Cancel dialog picks OK.
            if (buttonIndex >= 0 && mCustomButtons != null && mCustomButtons.length > buttonIndex) {
                // A negative or out-of-range index leaves mButtonClicked unchanged, so a button
                // clicked earlier without dismissing is still reported.
                mButtonClicked = mCustomButtons[buttonIndex];
            }

            dialogDismissed(EventInfo.PROGRAMMATIC);
        }
    }

    @Override
    public void dismiss() {
        // Index -1 dismisses without picking a button from the array.
        dismissWithClickedButtonIndex(-1);
    }

    private final DialogOnDismissListener mMyDialogDismissListener = new DialogOnDismissListener();

    /**
     * The listener runs while mPopover or mDialog is still set and still registered, so
     * isPresented and topDialog still include this dialog. Only after that is it unregistered and
     * the references cleared, ready for a new show.
     */
    private void dialogDismissed(EventInfo eventinfo) {
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(this, eventinfo, mButtonClicked);
        }

        if (mPopover != null)
            removeDialog(mPopover);
        else if (mDialog != null)
            removeDialog(mDialog);

        mPopover = null;
        mDialog = null;

        // Clear clicked button.
        mButtonClicked = null;
    }

    /**
     * Copies the array into a new list, which is empty when setButtons was never called or was
     * called with no items.
     */
    private ArrayList<ButtonItem> generateButtons() {
        ArrayList<ButtonItem> buttonItems = new ArrayList<ButtonItem>();
        if (mCustomButtons != null) {
            for (ButtonItem button : mCustomButtons) {
                buttonItems.add(button);
            }
        }

        return buttonItems;
    }
}
