/*
 * Int constants for logging verbosity, from NONE (0) to VERBOSE (2).
 */
package com.obvavia;

public class LogLevel
{
	public static final int NONE = 0;
	public static final int NORMAL = 1;
	public static final int VERBOSE = 2;
}
