/*
 * Asks the native operation runtime behind a handle whether it is idle.
 */
package com.obvavia.longrange;

public class NVOperationRuntime
{
	public static native boolean isIdle(long nativeInstance);
}
