/*
 * Integer codes for input box style: DEFAULT is 0, PLAIN is 1.
 */
package com.obvavia.longrange.forms;

class InputBoxStyle {
    public static final int DEFAULT = 0;
    public static final int PLAIN = 1;
}
