/*
 * Int constants zero to three choosing tab bar placement, DEFAULT first.
 */
package com.obvavia.longrange.forms;

public class FormTabBarPlacement {
    public static final int DEFAULT = 0;
    public static final int DEVICEPLATFORM = 1;
    public static final int TOP = 2;
    public static final int BOTTOM = 3;
}
