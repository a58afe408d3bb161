package com.obvavia.longrange;

/** Manage the location where the client stores various cached objects */
public class NVCacheManager 
	{
	/**
	 * The argument is a server profile peer. Cached objects for that profile are kept under the
	 * returned root folder.
	 */
	public static native String getCacheRootFolder(long user);

	/**
	 * Get the path name of a folder where resources cached from a remote server will be stored for the given server profile.
	 * @param user The server profile for which you want to get the resources path for
	 * @param bypassCreatingFolder Doesn't create the folder if set
	 * @return The path name of the folder
	 */
	public static native String getApplicationResourceFilesFolderPath(long user, int bypassCreatingFolder);
	}
