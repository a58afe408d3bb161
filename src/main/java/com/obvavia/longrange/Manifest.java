/*
 * Holds a single permission-name constant inside a nested class named permission.
 */
package com.obvavia.longrange;

public final class Manifest
{
    public static final class permission
    {
        public static final String MAPS_RECEIVE = ".permission.MAPS_RECEIVE";
    }
    
}
