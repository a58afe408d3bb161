/*
 * Tests and sets single bits in int and long flag words by bit index, using a one-bit mask built
 * by shifting. Java keeps only the low 5 bits of the shift count for int and the low 6 for long,
 * so bit 32 in the int overloads addresses bit 0.
 */
package com.obvavia;

//--------------------------------------------------------------------------------------------------
// Class BitUtil
//--------------------------------------------------------------------------------------------------
public class BitUtil
{

	public static boolean isOn(int val, int bit)
	{
		int mask = mask32(bit);
		// For val 0b1010 and bit 1 the mask is 2 and the result is true.
		return (val & mask) == mask;
	}

	public static boolean isOn(long val, int bit)
	{
		long mask = mask64(bit);
		return (val & mask) == mask;
	}


	public static int set(boolean val, int oldMask, int bit)
	{
		int mask = mask32(bit);
		// For oldMask 0b0110, clearing bit 2 gives 0b0010.
		int result = val ? (oldMask | mask) : (oldMask & ~mask);
		return result;
	}

	public static long set(boolean val, long oldMask, int bit)
	{
		long mask = mask64(bit);
		long result = val ? (oldMask | mask) : (oldMask & ~mask);
		return result;
	}

	/**
	 * Applies the same value to each listed bit in turn; with no bits the old mask is returned.
	 */
	public static int setMultiple(boolean val, int oldMask, int... bits)
	{
		int newMask = oldMask;
		for (int bit : bits)
		{
			newMask = set(val, newMask, bit);
		}
		return newMask;
	}

	private static int mask32(int bit)
	{
		return 1 << bit;
	}

	private static long mask64(int bit)
	{
		return 1L << bit;
	}
}
