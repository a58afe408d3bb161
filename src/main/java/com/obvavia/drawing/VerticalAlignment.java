package com.obvavia.drawing;

import android.view.Gravity;

import com.obvavia.IntEnum;

/**
 * Different types of vertical alignment.
 */
public enum VerticalAlignment implements IntEnum {
    /**
     * These numbers are the serialization values returned by toInt. Changing them changes stored
     * or exchanged data.
     */
    TOP(1),
    MIDDLE(2),
    BOTTOM(3);

    private final int mValue;

    @Override
    public final int toInt() {
        return mValue;
    }

    /**
     * Creates a vertical alignment.
     * @param value The serialization value.
     */
    VerticalAlignment(int value) {
        mValue = value;
    }

    /**
     * Converts Android gravity to vertical alignment.
     * <em>Note:</em> Not all gravity settings have a corresponding alignment,
     * we therefore always default to {@link #TOP} if no match is found.
     *
     * @param gravity The gravity value to convert.
     * @return The equivalent {@link VerticalAlignment} for the gravity
     * provided.
     */
    public static VerticalAlignment fromGravity(int gravity) {
        // Gravity with no vertical part, or with both top and bottom bits as in FILL_VERTICAL,
        // matches nothing and stays TOP.
        VerticalAlignment alignment = TOP;

        if (match(gravity, Gravity.TOP)) {
            alignment = TOP;
        } else if (match(gravity, Gravity.CENTER_VERTICAL)) {
            alignment = MIDDLE;
        } else if (match(gravity, Gravity.BOTTOM)) {
            alignment = BOTTOM;
        }

        return alignment;
    }

    /**
     * Converts from this enum to the equivalent Android gravity setting.
     *
     * @param alignment The alignment enum to convert.
     * @return The equivalent Android gravity setting.
     */
    public static int toGravity(VerticalAlignment alignment) {
        // The result holds only vertical bits. Any horizontal gravity has to be combined in by the
        // caller.
        int gravity = Gravity.TOP;

        switch (alignment) {
            case TOP: gravity = Gravity.TOP; break;
            case MIDDLE: gravity = Gravity.CENTER_VERTICAL; break;
            case BOTTOM: gravity = Gravity.BOTTOM; break;
        }

        return gravity;
    }

    private static boolean match(int val, int gravity) {
        // The mask keeps only the vertical bits, so horizontal settings such as LEFT do not
        // matter, and the masked value must equal the constant exactly.
        return (val & Gravity.VERTICAL_GRAVITY_MASK) == gravity;
    }
}
