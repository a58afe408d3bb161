/*
 * Java front end to a native application file system that maps logical paths to absolute paths on
 * disk. Directory listings come back from native code as Object arrays of {logicalPath,
 * absolutePath} pairs and are turned into File objects. Each status query on a File passes both
 * paths back to native code. DirAttributes and the static content-type methods likewise forward a
 * logical path, file name or extension to native code.
 */
package com.obvavia.longrange;

public class ApplicationFileSystem
{
    public static class File
    {
        private final String mLogicalPath;
        private final java.io.File mFile;

        /**
         * Private, so instances are made only through fromObjectArray; the absolute path is
         * wrapped in a java.io.File once and reused by the accessors.
         */
        private File(String logicalPath, String absolutePath)
        {
            mLogicalPath = logicalPath;
            mFile = new java.io.File(absolutePath);
        }

        public String getAbsolutePath()
        {
            return mFile.getAbsolutePath();
        }

        public java.io.File getAbsolutePathAsFile()
        {
            return mFile;
        }

        public String getLogicalPath()
        {
            return mLogicalPath;
        }

        public boolean isDirectory()
        {
            // Nothing is cached in Java: each status query calls native code again with both
            // paths.
            return _isDirectory(mLogicalPath, getAbsolutePath());
        }

        public String getName()
        {
            return _getName(mLogicalPath, getAbsolutePath());
        }

        public boolean isUpToDateWithServer()
        {
            return _isUpToDateWithServer(mLogicalPath, getAbsolutePath());
        }

        public boolean cameFromServer()
        {
            return _cameFromServer(mLogicalPath, getAbsolutePath());
        }

        public boolean isModifiedLocally()
        {
            return _isModifiedLocally(mLogicalPath, getAbsolutePath());
        }

        // Expects { logicalPath, absolutePath }
        public static File fromObjectArray(Object[] va)
        {
            // An array with fewer than two elements throws ArrayIndexOutOfBoundsException, and
            // non-String elements throw ClassCastException.
            return new File((String) va[0], (String) va[1]);
        }

        private static native boolean _cameFromServer(String logicalPath, String absolutePath);

        private static native String _getName(String logicalPath, String absolutePath);

        private static native boolean _isDirectory(String logicalPath, String absolutePath);

        private static native boolean _isModifiedLocally(String logicalPath, String absolutePath);

        private static native boolean _isUpToDateWithServer(String logicalPath, String absolutePath);
    }

    public static class DirAttributes
    {
        private final String mLogicalPath;

        /**
         * Package-private and made only by getDirectoryAttributes; it holds just the logical path,
         * so creating one does no native work.
         */
        DirAttributes(String logicalPath)
        {
            mLogicalPath = logicalPath;
        }

        public boolean hasRetrievedFileListFromServer()
        {
            return _hasRetrievedFileListFromServer(mLogicalPath);
        }

        public void clear()
        {
            _clear(mLogicalPath);
        }

        private static native void _clear(String logicalPath);

        private static native boolean _hasRetrievedFileListFromServer(String logicalPath);
    }

    /**
     * Int codes for content types, from UNKNOWN (0) to FORM (5).
     */
    public static class ContentType
    {
        public final static int UNKNOWN = 0;
        public final static int PICTURE = 1;
        public final static int VIDEO   = 2;
        public final static int AUDIO   = 3;
        public final static int TEXT    = 4;
        public final static int FORM    = 5;
    }

    public static String getAbsolutePathFromLogicalPath(String logicalPath)
    {
        return _getAbsolutePathFromLogicalPath(logicalPath);
    }

    public static File[] getFilesInDirectory(String logicalPath)
    {
        final Object[] files = _getFilesInDirectory(logicalPath);
        // The result has one File per native entry, in the same order, and an empty native array
        // gives an empty result.
        final File[] r = new File[files.length];

        for (int i = 0; i < r.length; i++)
        {
            r[i] = File.fromObjectArray((Object[]) files[i]);
        }

        return r;
    }

    public static DirAttributes getDirectoryAttributes(String logicalPath)
    {
        return new DirAttributes(logicalPath);
    }

    public static int getContentTypeOfFileWithName(String fileName)
    {
        return _getContentTypeOfFileWithName(fileName);
    }

    public static int getContentTypeByExtension(String extension)
    {
        return _getContentTypeByExtension(extension);
    }

    public static String getDefaultExtensionForContentType(int contentType)
    {
        return _getDefaultExtensionForContentType(contentType);
    }

    /**
     * The native methods below receive their arguments unchanged from their public wrappers.
     */
    private static native String _getAbsolutePathFromLogicalPath(String logicalPath);

    private static native Object[] _getFilesInDirectory(String logicalPath);

    private static native int _getContentTypeOfFileWithName(String fileName);

    private static native int _getContentTypeByExtension(String extension);

    private static native String _getDefaultExtensionForContentType(int contentType);
}
