package com.obvavia.longrange.forms;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obvavia.drawing.ColorUtil;
import com.obvavia.longrange.Font;

/**
 * Adapter for option lists whose views take separate fonts and colors for the closed box and the
 * drop-down. Items tagged with Boolean true are hints.
 */
class InputBoxListAdapter extends ArrayAdapter<InputController.OptionItem> {

    private int mTextColor = ColorUtil.UNDEFINED;
    private int mItemColor = ColorUtil.UNDEFINED;
    private Font mTextFont;
    private Font mItemFont;

    /**
     * Creates a new InputBoxListAdapter
     *
     * @param context The current context.
     * @param textViewResourceId The resource ID for a layout file containing a TextView to use when
     *                           instantiating views.
     */
    public InputBoxListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    /**
     * Sets the color of the text displayed for the selected item.
     *
     * @param color The value of the color as an int.
     */
    public void setTextColor(int color) {
        mTextColor = color;
    }

    /**
     * Sets the font used for the list input box.
     *
     * @param font The font to use.
     */
    public void setTextFont(Font font) {
        mTextFont = font;
    }

    /**
     * Sets the default font of a list item.
     *
     * @param font The font.
     */
    public void setItemFont(Font font) {
        mItemFont = font;
    }

    /**
     * Sets the default color of list items.
     *
     * @param color The color value.
     */
    public void setItemColor(int color) {
        mItemColor = color;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Visibility is reset first because a recycled view may have been hidden by an earlier
        // hint item.
        View view = super.getDropDownView(position, convertView, parent);
        view.setVisibility(View.VISIBLE);
        if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            final InputController.OptionItem item = getItem(position);
            Object tagObj = item.getTag();
            // A hint item is kept out of the open drop-down list but still takes up its position.
            if (tagObj instanceof Boolean && ((Boolean)tagObj)) {
                view.setVisibility(View.GONE);
            }
            setTextView(textView, item, true);
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            final InputController.OptionItem item = getItem(position);
            setTextView(textView, item, false);
        }
        return view;
    }

    private void setTextView(TextView textView, InputController.OptionItem item, boolean isDropDownView) {
        if (textView != null) {
            // Used when the item is null, and only passed to setTextColor if ColorUtil.isUndefined
            // rejects it.
            int color = ColorUtil.UNDEFINED;
            Font font = null;
            boolean isHint = false;
            if (item != null) {
                if (isDropDownView) {
                    font = mItemFont;
                    color = mItemColor;
                } else {
                    font = mTextFont;
                    color = mTextColor;
                }
                Object tagObj = item.getTag();
                // Only a Boolean tag counts; any other tag object is treated as "not a hint".
                isHint = tagObj instanceof Boolean? (Boolean)tagObj : false;
            }
            // With no font set, the view is reset to the default, so a recycled view cannot keep
            // an earlier item's font.
            if (font != null) {
                font.applyTo(textView);
            } else {
                Font.changeViewFontToDefault(textView);
            }
            if (!ColorUtil.isUndefined(color)) {
                textView.setTextColor(color);
            }
            // The text is cleared so the hint shows; setting a hint while text is present would
            // leave it unseen.
            if (isHint && item != null) {
                // Show the item's text as a hint instead of as text.
                textView.setText(null);
                textView.setHint(item.toString());
            }
        }
    }
}
