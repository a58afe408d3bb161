/*
 * Reads global navigation and touch settings from native code; no method takes a handle, and
 * getTouchSlop is the only one returning an int.
 */
package com.obvavia.longrange;

public class NVSysCookieManager
{
	public static native boolean allowNavigateAway();

	public static native boolean alwaysNavigateAway();

	public static native int getTouchSlop();

	public static native boolean ignoreCustomNavigationHandlersInWebView();

	public static native boolean navigateAwayNoConfirmation();
}
