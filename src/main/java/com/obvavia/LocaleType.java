/*
 * Int constants selecting either the current locale or the invariant locale, passed as plain ints
 * rather than a Java enum.
 */
package com.obvavia;

//==================================================================================================
// Class LocaleType
//==================================================================================================
public class LocaleType
{
	public static final int CURRENT = 0;
	public static final int INVARIANT = 1;
}
