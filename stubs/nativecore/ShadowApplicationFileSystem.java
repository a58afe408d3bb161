// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.ApplicationFileSystem.
package nativecore;

import com.obvavia.longrange.ApplicationFileSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

/**
 * The app's file system as the document library sees it: a logical path under /library is a
 * document (see Documents), and its absolute path is the app's copy, there or not.
 */
@Implements(ApplicationFileSystem.class)
public class ShadowApplicationFileSystem {
    private static final String[] EXTENSIONS = {"", "jpg", "mp4", "3gp", "txt"};

    /** {logical path, absolute path} for each document in the directory. */
    @Implementation
    protected static Object[] _getFilesInDirectory(String logicalPath) {
        String dir = Documents.path(logicalPath);
        List<String> names = Documents.names(dir);
        Object[] files = new Object[names.size()];
        for (int i = 0; i < files.length; i++) {
            String path = new java.io.File(dir, names.get(i)).getPath();
            files[i] = new Object[] {Documents.LIBRARY + path, Documents.local(path).getAbsolutePath()};
        }
        return files;
    }

    /** By the extension: 1 picture, 2 video, 3 audio, 4 text, 0 anything else. */
    @Implementation
    protected static int _getContentTypeOfFileWithName(String fileName) {
        String name = fileName.toLowerCase(java.util.Locale.ROOT);
        String extension = name.substring(name.lastIndexOf('.') + 1);
        switch (extension) {
            case "jpeg":
            case "png":
                return 1;
            case "m4a":
                return 3;
            default:
                return Math.max(0, java.util.Arrays.asList(EXTENSIONS).indexOf(extension));
        }
    }

    @Implementation
    protected static String _getDefaultExtensionForContentType(int contentType) {
        return contentType > 0 && contentType < EXTENSIONS.length ? EXTENSIONS[contentType] : "";
    }
}
