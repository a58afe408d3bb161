/*
 * Static native reads of focus and value from a handle's native object.
 */
package com.obvavia.longrange.forms;

public class NVMenuItemSearchFeature
{
	public static native boolean hasFocus(long nativeInstance);

	public static native String getValue(long nativeInstance);
}
