/*
 * Static wrappers that read a native menu item through its long handle, with getChildren building
 * a Java array of child handles from the native count and per-index calls.
 */
package com.obvavia.longrange;

public class NVMenuItem
{
	public static long[] getChildren(long nativeInstance)
	{
		// The array is sized once from getChildCount and then filled index by index, so it is a
		// snapshot; a count of zero gives an empty array, not null.
		long[] result = new long[getChildCount(nativeInstance)];
		for (int i = 0; i < result.length; i++)
			result[i] = getChildAtIndex(nativeInstance, i);
		return result;
	}

	public static native long getChildAtIndex(long nativeInstance, int index);

	public static native int getChildCount(long menuItem);

	public static native String getDescription(long menuItem);

	public static native String getImage(long menuItem);

	public static native long getSearchFeature(long nativeInstance);

	public static native String getText(long menuItem);

	public static native boolean hasChildren(long menuItem);

	public static native boolean hasEventHandler(long menuItem);

	public static native boolean isHidden(long menuItem);

	public static native boolean isInstanceOf(long nativeInstance);

	public static native void setSearchFeatureValue(long nativeInstance, String string);
}
