/*
 * Maps an int code back to a value of an IntEnum type.
 */
package com.obvavia;

//==================================================================================================
// Class IntEnumUtil
//==================================================================================================
public class IntEnumUtil
{
	public static <T extends IntEnum> T toEnumValue(int val, T[] values, T defaultValue)
	{
		T result = defaultValue;
		// Scans every value without stopping, so with duplicate codes the last match wins; with no
		// match defaultValue is returned.
		for (T i : values)
		{
			if (val == i.toInt())
			{
				result = i;
			}
		}
		return result;
	}
}
