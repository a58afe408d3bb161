/*
 * One static native check on the native object a handle names.
 */
package com.obvavia.longrange.forms;

public class NVSearchFeature
{
	public static native boolean isInstance(long nativeInstance);
}
