/*
 * Reads the main menu and the schema details from the native runtime object manager, each returned
 * as a long handle.
 */
package com.obvavia.longrange;

public class NVRuntimeObjectManager
{
	public static native long getMainMenu(long nativeInstance);

	public static native long getSchemaDetails(long nativeInstance);
}
