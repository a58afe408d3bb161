/*
 * Read-only input view: visualise copies the controller's display text into the view, and each
 * touch is wrapped and handed to the controller, whose consumed flag becomes the return value.
 * Editing-related setters do nothing, endEditing yields null, and there is never a text selection.
 * setController must be called before visualise or any touch, since both dereference the
 * controller.
 */
package com.obvavia.longrange.forms;

import android.content.Context;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import com.obvavia.ui.ViewHandlingTouchEvent;

/**
 * A read-only text that displays the controller's current value.
 */
public class InputLabel extends TextViewBase implements InputControl {

    private InputController mController;

    public InputLabel(Context context) {
        super(context);
    }

    @Override
    public void visualise() {
        setText(mController.getDisplayTextForCurrentValue());
    }

    @Override
    public void setController(InputController controller) {
        mController = controller;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ViewHandlingTouchEvent.TouchEventInfo touchEvent = new ViewHandlingTouchEvent.TouchEventInfo(this, event);
        // Returning isConsumed lets the controller decide whether this view keeps the gesture;
        // under Android touch dispatch, a false on the down means the rest of that gesture skips
        // this view.
        mController.handleTouchEvent(touchEvent, true);
        return touchEvent.isConsumed();
    }

    @Override
    public void setEditable(boolean state) {}

    @Override
    public void setFeatures(long[] array) {}

    @Override
    public void setPlainStyle(boolean state) {}

    @Override
    public void setSecureTextEntry(boolean state) {}

    @Override
    public void setTextInputFilters(InputFilter[] filters) {}

    @Override
    public boolean hasTextSelection() {
        return false;
    }

    @Override
    public void setInputType(int type) {}

    @Override
    public void setListAdapter(ArrayAdapter<InputController.OptionItem> adapter) {}

    @Override
    public String endEditing() {
        return null;
    }

}
