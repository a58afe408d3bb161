/*
 * Settings value handler for password fields: the stored value is never shown, editing starts from
 * an empty string, and input text is hidden.
 */
package com.obvavia.longrange;

//Helper class used for handling password fields
public class PasswordSettingsValueHandler implements SettingsView.ValueHandler
{
	public void onChecked(boolean isChecked)
	{
	}

	public String getDisplayText(Object valueToConvert)
	{
		// Only emptiness matters: abc and a twenty-character password both show exactly ten bullet
		// characters, so the length is not revealed, while null or empty shows nothing.
		int valueLen = 0;
		if (valueToConvert != null)
			valueLen = valueToConvert.toString().length();
		StringBuilder sb = new StringBuilder();

		String result = "";
		if (valueLen > 0)
		{
			for (int i = 0; i < 10; ++i)
				sb.append('\u2022');
			result = sb.toString();
		}

		return result;
	}

	public Object valueOnBeginEdit(Object valueToConvert)
	{
		return "";
	}

	public boolean shouldHideInputText()
	{
		return true;
	}

	public boolean isValid(Object value)
	{
		return true;
	}

	public boolean onTouch()
	{
		return false;
	}
}
