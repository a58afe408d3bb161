/*
 * Mutable int holder that several parties can share and update in place, with pre- and
 * post-increment read-back.
 */
package com.obvavia;

//--------------------------------------------------------------------------------------------------
// Class MutableInteger
//--------------------------------------------------------------------------------------------------
public class MutableInteger
{
	/**
	 * Unsynchronized, so concurrent increments from several threads can be lost.
	 */
	private int mValue;

	//----------------------------------------------------------------------------------------------
	// Constructor
	//----------------------------------------------------------------------------------------------
	public MutableInteger(int val)
	{
		mValue = val;
	}

	//----------------------------------------------------------------------------------------------
	// intValue
	//----------------------------------------------------------------------------------------------
	public int intValue()
	{
		return mValue;
	}

	//----------------------------------------------------------------------------------------------
	// setValue
	//----------------------------------------------------------------------------------------------
	public void setValue(int val)
	{
		mValue = val;
	}

	//----------------------------------------------------------------------------------------------
	// increment
	//----------------------------------------------------------------------------------------------
	public int increment()
	{
		// Pre-increment: at 5 it stores 6 and returns 6; at Integer.MAX_VALUE it wraps to
		// Integer.MIN_VALUE.
		return ++mValue;
	}

	//----------------------------------------------------------------------------------------------
	// postIncrement
	//----------------------------------------------------------------------------------------------
	public int postIncrement()
	{
		// Post-increment: at 5 it stores 6 but returns 5.
		return mValue++;
	}
}
