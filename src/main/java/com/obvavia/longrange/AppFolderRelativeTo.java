/*
 * Int constants: NONE for no base folder and CACHE_ROOT for the cache root.
 */
package com.obvavia.longrange;

public class AppFolderRelativeTo
{
	public final static int NONE        = 0;
	public final static int CACHE_ROOT  = 1;	
}
