/*
 * Contract between a form element and the view that shows it. Callers push appearance and
 * behaviour through the setters, attach an InputController, then call visualise to draw the
 * current value, and call endEditing to get the edited text back. The label and spinner in this
 * package implement it, leave most setters empty and return null from endEditing.
 */
package com.obvavia.longrange.forms;

import android.text.InputFilter;
import android.widget.ArrayAdapter;

import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.drawing.VerticalAlignment;
import com.obvavia.longrange.Font;

public interface InputControl {

    void setFeatures(long[] features);
    void setTextColor(int color);
    void setTextFont(Font font);
    void setPlainStyle(boolean plainStyle);
    void setHorizontalAlignment(HorizontalAlignment alignment);
    void setVerticalAlignment(VerticalAlignment alignment);
    void setHint(CharSequence value);
    void setMultiline(boolean multiline);
    void setInputType(int type);
    void setListAdapter(ArrayAdapter<InputController.OptionItem> adapter);
    void setController(InputController controller);
    void setSecureTextEntry(boolean state);
    void setTextInputFilters(InputFilter[] filters);
    void setEditable(boolean state);
    boolean hasTextSelection();

    void visualise();
    String endEditing();

}
