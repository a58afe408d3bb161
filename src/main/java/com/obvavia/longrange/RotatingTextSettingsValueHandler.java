/*
 * Settings value handler that shows one string from a String array and moves to the next on each
 * touch. The single shared Instance holds the position, so every field using it moves the same
 * index.
 */
package com.obvavia.longrange;

//Helper class for handling when we want rotating text when touched
public class RotatingTextSettingsValueHandler implements SettingsView.ValueHandler
{
	public final static RotatingTextSettingsValueHandler Instance = new RotatingTextSettingsValueHandler();

	private int mCurrentTextIdx;

	public void onChecked(boolean isChecked)
	{
	}

	public String getDisplayText(Object valueToConvert)
	{
		String result = "";
		// A value that is not a String array throws ClassCastException; null shows an empty
		// string.
		String[] stringList = (String[])valueToConvert;
		// The index wraps only when displayed: with three strings, touches move it 0, 1, 2, then
		// to 3, and the next display resets it to 0 and shows the first string again.
		if (stringList != null)
		{
			//Just in case!
			if (mCurrentTextIdx < 0 || mCurrentTextIdx >= stringList.length)
				mCurrentTextIdx = 0;
			// With an empty array the index is reset to 0 and this check leaves the result empty.
			if (mCurrentTextIdx < stringList.length)
				result = stringList[mCurrentTextIdx];
		}
		return result;
	}

	public Object valueOnBeginEdit(Object valueToConvert)
	{
		return null;
	}

	public boolean shouldHideInputText()
	{
		return false;
	}

	public boolean isValid(Object value)
	{
		return false;
	}

	public boolean onTouch()
	{
		// The index is only bounded when next displayed, so between touches it can run past the
		// end of the array.
		mCurrentTextIdx++;
		return true;
	}
}
