/*
 * Exposes cleanAfterMinutes, whose body does no work, so calling it has no effect.
 */
package com.obvavia;

public class TemporaryFilesCleaner
{
	public static void cleanAfterMinutes(int threshold)
	{
		// Intentionally empty.
	}
}
