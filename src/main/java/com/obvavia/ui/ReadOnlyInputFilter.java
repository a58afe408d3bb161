package com.obvavia.ui;

import android.text.InputFilter;
import android.text.Spanned;

/** Allows nothing to be changed, but does not prevent the cursor from being moved.  Useful for allowing copy/pasting from
 *  read-only but focusable fields.
 */
public class ReadOnlyInputFilter implements InputFilter {
    public static ReadOnlyInputFilter Instance = new ReadOnlyInputFilter();

    public ReadOnlyInputFilter() { }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Returning the text being replaced cancels every edit; selection and copying still work.
        return dest.subSequence(dstart, dend);
    }
}
