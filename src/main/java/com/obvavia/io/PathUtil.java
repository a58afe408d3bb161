/*
 * String helpers for joining paths, taking extensions and parent directories, and creating
 * directories.
 */
package com.obvavia.io;

import java.io.File;

public class PathUtil
{
	public static String combinePath(final File dir, final String fileName)
	{
		return new File(dir, fileName).toString();
	}

	public static String combinePath(final String dir, final String fileName)
	{
		return new File(dir, fileName).toString();
	}

    public static String getExtension(String path)
    {
        if(path != null)
        {
            path = path.trim();

            // The last dot anywhere in the trimmed path counts, so "photo.JPG" gives "JPG" and
            // "notes" gives "".
            final int lastDot = path.lastIndexOf('.');

            if(lastDot >= 0)
            {
                return path.substring(lastDot + 1);
            }
        }

        return "";
    }

    @SuppressWarnings("UnusedDeclaration")
	public static String getDirectoryName(String path)
    {
    	if(path != null)
    	{
    		path = path.trim();
    		
    		// For "a/b/c.txt" this yields "a/b"; a path with no separator, or a null path, yields
    		// "".
    		final int lastSlash = path.lastIndexOf(File.separator);
    		
    		if(lastSlash >= 0)
    		{
    			return path.substring(0, lastSlash);
    		}
    	}
    		
    	return "";
    }
    
	public static void ensureDirectoriesExist(String... dirs)
	{
		for (String dir : dirs)
		{
			File d = new File(dir);
			// The mkdirs result is ignored, so directories that already exist or cannot be created
			// pass without notice.
			d.mkdirs();
		}
	}
}
