/*
 * Sorts the device screen into one of four size buckets by reading the size bits of the app's
 * current configuration; isLargeOrXLarge builds on getScreenFormFactor for a simple larger-screen
 * test.
 */
package com.obvavia.ui;

import android.content.res.Configuration;

import com.obvavia.Application;

public enum ScreenFormFactor {
    SMALL, NORMAL, LARGE, XLARGE;
    
    public static ScreenFormFactor getScreenFormFactor() {
        int screenSize = Application.getAppContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenSize) {
            // Any size value not matched by a case below, including an undefined one, falls
            // through to XLARGE.
            default:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return XLARGE;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return LARGE;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return NORMAL;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return SMALL;
        }
    }
    
    public static boolean isLargeOrXLarge() {
        ScreenFormFactor formFactor = getScreenFormFactor();
        return formFactor == LARGE || formFactor == XLARGE;
    }
}
