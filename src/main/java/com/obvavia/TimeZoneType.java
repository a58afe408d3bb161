/*
 * Integer constants that select local time (0) or UTC (1).
 */
package com.obvavia;

public class TimeZoneType
{
    public static final int LOCAL = 0;
    public static final int UTC = 1;
}
