/*
 * Int constants for command display, zero default, one text only.
 */
package com.obvavia.longrange.forms;

public class FormCommandDisplayStyle {
    public static final int DEFAULT = 0;
    public static final int TEXTONLY = 1;
}
