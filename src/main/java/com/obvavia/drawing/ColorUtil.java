/*
 * Sentinel color 0xffffff, white with zero alpha, which isUndefined matches exactly.
 */
package com.obvavia.drawing;

public class ColorUtil {

    public static final int UNDEFINED = 0xffffff;

    public static boolean isUndefined(int color) {
        return color == UNDEFINED;
    }
}
