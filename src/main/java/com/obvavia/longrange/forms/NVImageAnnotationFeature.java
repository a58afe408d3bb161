/*
 * Static native getters that read settings, a colour, a width and a path from the native object
 * whose handle each call is given.
 */
package com.obvavia.longrange.forms;

public class NVImageAnnotationFeature
{
	public static native boolean getInplaceEdit(long nativeInstance);

	public static native boolean getMergeWithImage(long nativeInstance);

	public static native int getStrokeColor(long nativeInstance);

	public static native int getStrokeWidth(long nativeInstance);

	public static native String getImagePath(long nativeInstance);
}
