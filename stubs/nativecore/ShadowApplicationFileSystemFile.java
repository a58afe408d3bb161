// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.ApplicationFileSystem.File.
package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A document of the library (see Documents), by its logical path. */
@Implements(className = "com.obvavia.longrange.ApplicationFileSystem$File")
public class ShadowApplicationFileSystemFile {
    @Implementation
    protected static boolean _cameFromServer(String logicalPath, String absolutePath) {
        return Documents.cameFromServer(Documents.path(logicalPath));
    }

    @Implementation
    protected static String _getName(String logicalPath, String absolutePath) {
        return new java.io.File(logicalPath).getName();
    }

    @Implementation
    protected static boolean _isDirectory(String logicalPath, String absolutePath) {
        return Documents.isDirectory(Documents.path(logicalPath));
    }

    @Implementation
    protected static boolean _isModifiedLocally(String logicalPath, String absolutePath) {
        return Documents.isModifiedLocally(Documents.path(logicalPath));
    }

    @Implementation
    protected static boolean _isUpToDateWithServer(String logicalPath, String absolutePath) {
        return Documents.isUpToDate(Documents.path(logicalPath));
    }
}
