/*
 * Integer codes for the kind of input box: text, dropdown or date-time.
 */
package com.obvavia.longrange.forms;

class InputBoxType {

    public static final int TEXT = 0;
    public static final int DROPDOWN = 1;
    public static final int DATETIME = 2;

}
