/*
 * Named integer codes 0 to 3 for choosing how schemas are loaded; nothing here acts on them.
 */
package com.obvavia.longrange;

public class LoadSchemaBehaviour
{
    public final static int ALWAYS_USE_LOCAL = 0;
    public final static int ALWAYS_GETFROMSERVER = 1;
    public final static int TRY_LOCAL_FIRST = 2;
    public final static int GETFROMSERVER_IF_REQUIRED = 3;
}
