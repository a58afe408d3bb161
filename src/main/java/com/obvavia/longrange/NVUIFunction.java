/*
 * Reads global UI flags and colors from native code without any handle; the boolean methods answer
 * show-or-hide questions and the three color methods return ints.
 */
package com.obvavia.longrange;

public class NVUIFunction
{
	public static native boolean shouldAdjustWindowSizeForSoftKeyboard();

	public static native boolean shouldHideHomeButton();

	public static native boolean shouldHideMainToolbar();

	public static native boolean shouldShowFormSessionOrganizerButton();

	public static native boolean shouldShowFullScreen();

	public static native int tableHeaderBackgroundColor();

	public static native int toolbarBackgroundColor();

	public static native int toolbarForegroundColor();
}
