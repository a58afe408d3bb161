/*
 * Maps three horizontal alignments to Android Gravity values and back. The value stored in each
 * constant is what toInt returns, and it matches toGravity.
 */
package com.obvavia.drawing;

import android.view.Gravity;

import com.obvavia.IntEnum;

public enum HorizontalAlignment implements IntEnum {
    LEFT(Gravity.LEFT),
    CENTER(Gravity.CENTER_HORIZONTAL),
    RIGHT(Gravity.RIGHT)
    ;

    private final int mValue;

    HorizontalAlignment(int value) {
        mValue = value;
    }

    public final int toInt() {
        return mValue;
    }

    public static HorizontalAlignment fromGravity(int gravity) {
        // Gravity values with no matching horizontal bits, such as FILL_HORIZONTAL or no
        // horizontal gravity at all, fall back to LEFT.
        HorizontalAlignment value = LEFT;

        if (match(gravity, Gravity.LEFT)) {
            value = LEFT;
        } else if (match(gravity, Gravity.CENTER_HORIZONTAL)) {
            value = CENTER;
        } else if (match(gravity, Gravity.RIGHT)) {
            value = RIGHT;
        }

        return value;
    }

    public static int toGravity(HorizontalAlignment value) {
        int gravity = Gravity.LEFT;

        switch (value) {
        case LEFT:
            gravity = Gravity.LEFT;
            break;
        case CENTER:
            gravity = Gravity.CENTER_HORIZONTAL;
            break;
        case RIGHT:
            gravity = Gravity.RIGHT;
            break;
        }

        return gravity;
    }

    private static boolean match(int g, int rhs) {
        // Only the horizontal bits are compared. Gravity.CENTER therefore matches
        // CENTER_HORIZONTAL, and Gravity.START masks down to LEFT.
        return (g & Gravity.HORIZONTAL_GRAVITY_MASK) == rhs;
    }
}
