/*
 * Runtime exception for native failures; it logs the location and message as soon as it is
 * constructed.
 */
package com.obvavia;

public class CppException extends RuntimeException
{
	public CppException(String where, String message)
	{
		super(message);
		Log.log("C++ Exception: " + where, message);
	}
}
