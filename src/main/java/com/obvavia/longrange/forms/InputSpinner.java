/*
 * Drop-down input view: the adapter supplies the items, and the controller supplies the selection
 * index and receives the chosen item's value. setListAdapter and setController must run before
 * visualise, which installs the adapter and then selects the controller's index. Touches are
 * buffered and replayed to the spinner's own handling only when the controller judges the gesture
 * a click. The appearance and text-editing methods of InputControl are empty here.
 */
package com.obvavia.longrange.forms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.obvavia.Application;
import com.obvavia.ObjectUtil;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.drawing.VerticalAlignment;
import com.obvavia.longrange.Font;
import com.obvavia.ui.ViewHandlingTouchEvent;

import java.util.ArrayList;

/**
 * A spinner control for user input
 */
public class InputSpinner extends SpinnerBase
        implements InputControl, AdapterView.OnItemSelectedListener {

    private InputController mController;
    private ArrayAdapter<InputController.OptionItem> mAdapter;
    /**
     * Holds copies of the events since the last up, which are replayed if the gesture proves to be
     * a click.
     */
    private ArrayList<MotionEvent> mEventsList = new ArrayList<MotionEvent>();
    /**
     * Captured on each down and handed to the controller on the following up.
     */
    private ViewHandlingTouchEvent.TouchSlopMonitor mTouchSlopMonitor;

    /**
     * Both constructors register the spinner as its own selection listener, so every selection
     * reaches onItemSelected.
     */
    public InputSpinner(Context context, int mode) {
        super(context, mode);
        setOnItemSelectedListener(this);
    }

    public InputSpinner(Context context) {
        super(context);
        setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The selected item is cast directly, so the adapter must hold OptionItem objects; a tag
        // that is not a Boolean counts as false, so only Boolean.TRUE blocks the update.
        InputController.OptionItem item = (InputController.OptionItem) getSelectedItem();
        Object tag = item.getTag();
        boolean notUpdate = tag instanceof Boolean? (Boolean)tag : false;
        if (!notUpdate && !item.isNotInItemList()) {
            // Hint items and items outside the list are not applied to the model.
            String value = item.getValue();
            mController.setValueAsTextInModel(value);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Selected nothing, this will put a blank value into the model
        mController.setValueAsTextInModel("");
    }

    @Override
    public void visualise() {
        // The adapter goes in before the selection, so the index refers to its items; for example,
        // index 2 selects the third OptionItem.
        setAdapter(mAdapter);
        setSelection(mController.getSelectedOptionItemIndex());
    }

    @Override
    public void setController(InputController controller) {
        mController = controller;
    }

    @Override
    public void setListAdapter(ArrayAdapter<InputController.OptionItem> adapter) {
        mAdapter = adapter;
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onDetachedFromWindow() {
        // Intentionally does not call super.
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ViewHandlingTouchEvent.TouchEventInfo touchEvent = new ViewHandlingTouchEvent.TouchEventInfo(this, event);
        // With interaction disabled, nothing is recorded or forwarded, yet the event is still
        // reported as consumed.
        if (mController.isInteractionEnabled()) {
            // obtain makes a copy, because the system reuses the original event object after
            // dispatch.
            mEventsList.add(MotionEvent.obtain(event));
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mTouchSlopMonitor = touchEvent.getTouchSlopMonitorIfActionDown();
            } else  if (event.getAction() == MotionEvent.ACTION_UP) {
                // Only on a click does the spinner see the gesture: first the up itself, then
                // every recorded copy from the down onward, each disposed after it is replayed.
                if (mController.isInputClick(touchEvent, mTouchSlopMonitor)) {
                    super.onTouchEvent(event);
                    if (mEventsList.size() > 0) {
                        for (int i = 0; i < mEventsList.size(); i++) {
                            final MotionEvent e = mEventsList.get(i);
                            // Replay the recorded events so the spinner handles the click.
                            super.onTouchEvent(e);
                            ObjectUtil.dispose(e);
                        }
                    }
                }
                // The buffer is cleared on every up, click or not, so the next gesture starts
                // empty.
                mEventsList.clear();
            }
            // The controller sees every event while interaction is enabled, whether or not it was
            // replayed.
            mController.handleTouchEvent(touchEvent, true);
        }
        // Always report the event as consumed.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // convertDpToPixel turns the 90 dp limit into pixels to match the pixel bounds; a spinner
        // 80 dp wide falls under it.
        if (right - left < Application.convertDpToPixel(90.0F)) {
            // Remove padding and background when the spinner is too narrow
            setPadding(0, 0, 0, 0);
            setBackgroundDrawable(null);
        }
    }

    // Interface methods not implemented by this class
    @Override
    public String endEditing() {
        return null;
    }

    @Override
    public void setEditable(boolean state) {}

    @Override
    public void setFeatures(long[] features) {}

    @Override
    public void setTextColor(int color) {}

    @Override
    public void setTextFont(Font font) {}

    @Override
    public void setHorizontalAlignment(HorizontalAlignment alignment) {}

    @Override
    public void setVerticalAlignment(VerticalAlignment alignment) {}

    @Override
    public void setHint(CharSequence hint) {}

    @Override
    public void setMultiline(boolean state) {}

    @Override
    public void setInputType(int type) {}

    @Override
    public void setSecureTextEntry(boolean state) {}

    @Override
    public void setTextInputFilters(InputFilter[] filters) {}

    @Override
    public boolean hasTextSelection() {
        return false;
    }
}
