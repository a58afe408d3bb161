/*
 * Integer unit codes handled by Length.resolveLength: pixels, and percentages of the parent.
 */
package com.obvavia.longrange;

public class LengthUnitType
{
    public final static int PIXEL = 0;
    public final static int PERCENTAGE = 1;
}
