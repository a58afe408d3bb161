// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.ApplicationFileSystem.DirAttributes.
package nativecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.obvavia.longrange.ApplicationFileSystem$DirAttributes")
public class ShadowApplicationFileSystemDirAttributes {
    @Implementation
    protected static boolean _hasRetrievedFileListFromServer(String logicalPath) {
        return Documents.hasStructure(Documents.path(logicalPath));
    }
}
