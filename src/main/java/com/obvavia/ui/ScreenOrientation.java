/*
 * Pairs each portable screen orientation with a fixed integer code, held in mValue and returned
 * unchanged by toInt.
 */
package com.obvavia.ui;

import com.obvavia.IntEnum;

/** Portable definition of orientation */
public enum ScreenOrientation implements IntEnum {
    PORTRAIT(0x01), LANDSCAPE(0x00), REVERSE_PORTRAIT(0x09), REVERSE_LANDSCAPE(0x08);

    private final int mValue;

    @Override
    public final int toInt() {
        return mValue;
    }

    private ScreenOrientation(int value) {
        mValue = value;
    }
}
