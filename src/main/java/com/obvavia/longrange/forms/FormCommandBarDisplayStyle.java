/*
 * Int constants for command bar display styles, with DEFAULT as zero.
 */
package com.obvavia.longrange.forms;

public class FormCommandBarDisplayStyle {
    public static final int DEFAULT = 0;
    public static final int DEVICEPLATFORM_STYLE = 1;
    public static final int LONGRANGE_STYLE = 2;
}
