/*
 * Reports the default display's size in pixels through the app context's WindowManager. One method
 * gives it as the current orientation reports it, and the other passes it through
 * Size.ensureIsPortrait.
 */
package com.obvavia.drawing;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import com.obvavia.Application;

public class DefaultDimensions {

    public static Size screenSizeTakingOrientationIntoAccount() {
        Display display = ((WindowManager) Application.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Size toret = new Size(display.getWidth(), display.getHeight());
        return toret;
    }

    public static Size portraitScreenSize() {
        Display display = ((WindowManager) Application.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Size toret = new Size(display.getWidth(), display.getHeight());
        toret.ensureIsPortrait();
        return toret;
    }
}
