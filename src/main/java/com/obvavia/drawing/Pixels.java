package com.obvavia.drawing;

import android.util.TypedValue;

import com.obvavia.Application;
import com.obvavia.Log;
import com.obvavia.StringUtil;

/**
 * Utility class to convert sizes into pixel sizes.
 */
public class Pixels {
    /**
     * Converts typographic points to pixels.
     *
     * @param value The point value.
     * @return The pixel value.
     */
    public static float fromPoint(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, value, Application.getAppContext().getResources().getDisplayMetrics());
    }

    /**
     * Converts scale-independent, which is relevant for fonts, to pixels.
     *
     * @param value The scale-independent value.
     * @return The pixel value.
     */
    public static float fromScaleIndependentPixel(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, Application.getAppContext().getResources().getDisplayMetrics());
    }

    /**
     * Parses a measurement string to return a pixel value.
     * <p/>
     * e.g. "50px" -> 50 pixels, "30dip" -> 30 device-independent pixels.
     *
     * @param text The string to be parsed. The units "px", "dip", "sp", "in" and "mm" are
     *             supported.
     * @return The length in pixels. If the string could not be parsed, a value of zero is returned.
     * If the unit is not recognised, the unprocessed number is returned.
     */
    public static float parse(String text) {
        // Find the start of the units which is at the end of the string
        int unitsStart = -1;
        // Scans from the end for the last digit or dot, and everything after it is the unit.
        // "12.5mm" gives unitsStart 4, number "12.5" and unit "mm".
        for (int i = text.length() - 1; i >= 0; i--) {
            char ch = text.charAt(i);
            if (Character.isDigit(ch) || ch == '.') {
                unitsStart = i + 1;
                break;
            }
        }

        // unitsStart stays -1 when no digit or dot is found, for example "px" or "". Otherwise it
        // is at least 1.
        if (unitsStart < 1) {
            // No number or failed to find start of units
            Log.log("Pixels.parse", "Unable to parse size string to pixels: " + text);
            return 0;
        }

        String number = text.substring(0, unitsStart);
        // The unit is lower-cased so "PX" and "Dip" match the table.
        String units = StringUtil.toLowerInvariant(text.substring(unitsStart));

        // Throws NumberFormatException when the part before the unit is not a number, for example
        // "a5px".
        float value = Float.parseFloat(number);

        // Create mapping of strings to unit types
        int[] unitTypes = new int[]{TypedValue.COMPLEX_UNIT_PX, TypedValue.COMPLEX_UNIT_DIP, TypedValue.COMPLEX_UNIT_IN, TypedValue.COMPLEX_UNIT_MM, TypedValue.COMPLEX_UNIT_SP};
        // Must stay in the same order as unitTypes, because index i pairs a name with its
        // constant. Units not listed here, such as "dp" or "pt", fall through to the raw number.
        String[] unitStrings = new String[]{"px", "dip", "in", "mm", "sp"};

        // Work out the unit type
        int unitType = Integer.MIN_VALUE;
        for (int i = 0; i < unitTypes.length; i++) {
            if (unitStrings[i].equals(units)) {
                unitType = unitTypes[i];
                break;
            }
        }

        if (unitType != Integer.MIN_VALUE) {
            return TypedValue.applyDimension(unitType, value, Application.getAppContext().getResources().getDisplayMetrics());
        } else {
            Log.log("Pixels.parse", "Unable to parse measurement with unit " + units + ": " + text);

            // Return unprocessed number
            return value;
        }
    }
}
