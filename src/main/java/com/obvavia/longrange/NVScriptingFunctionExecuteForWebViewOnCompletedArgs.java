/*
 * Reads the outcome of a native scripting call made for a web view: an OK flag, messages, and a
 * result that getResultObject parses from JSON text into a JSONObject.
 */
package com.obvavia.longrange;

import org.json.JSONException;
import org.json.JSONObject;

public class NVScriptingFunctionExecuteForWebViewOnCompletedArgs
{
	public static JSONObject getResultObject(long resultInstance)
	{
		JSONObject result = null;

		try
		{
			// Null text and text that is not valid JSON both yield null, since the JSONException
			// is caught and nothing else is done.
			String jsonText = _getResultObject(resultInstance);
			if (jsonText != null)
				result = new JSONObject(jsonText);
		}
		catch (JSONException ex)
		{
		}

		return result;
	}

	public static native String _getResultObject(long nativeInstance);

	public static native String getMessages(long nativeInstance);

	public static native boolean isOK(long nativeInstance);
}
