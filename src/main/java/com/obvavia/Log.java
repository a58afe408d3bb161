/*
 * Thin wrapper over android.util.Log that joins its message strings into one line and logs it at
 * info, warning or error level, with optional throwable output.
 */
package com.obvavia;

//--------------------------------------------------------------------------------------------------
// Class Log
//--------------------------------------------------------------------------------------------------
public class Log
{
	private static String getSingleMessage(final String... messages)
	{
		StringBuilder msg = new StringBuilder();
		for(String message : messages)
		{
			// Each message is followed by a space, so the text ends with a trailing space, and a
			// null message appends "null".
			msg.append(message).append(" ");
		}
		return msg.toString();
	}

	public static void log(final String tag, String... messages)
	{
		String msg = getSingleMessage(messages);
		android.util.Log.i(tag, msg);
	}

	public static void warn(final String tag, String... messages)
	{
		String msg = getSingleMessage(messages);
		android.util.Log.w(tag, msg);
	}


	public static void log(final String tag, Throwable throwable, String... messages)
	{
		String msg = getSingleMessage(messages);
		android.util.Log.e(tag, msg);
		// Logs the throwable and then each cause separately; Android's stack trace output already
		// includes causes, so they appear more than once.
		while(throwable != null)
		{
			android.util.Log.e(tag, "", throwable);
			throwable = throwable.getCause();
		}
	}

	public static void log(Throwable throwable, String... messages)
	{
		log("", throwable, messages);
	}
}
