// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.ApplicationFileSystem.
package nativecore;

import com.obvavia.longrange.ApplicationFileSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The app's file system: logical paths are relative to the cache folder, but for those under
 * /library, the document library's documents (see Documents), whose absolute path is the app's
 * copy, there or not; content types go by extension.
 */
@Implements(ApplicationFileSystem.class)
public class ShadowApplicationFileSystem {
    /** By content type 1 picture, 2 video, 3 audio (the audio editor records 3GPP), 4 text; each type's default first. */
    private static final List<List<String>> EXTENSIONS = Arrays.asList(
            Arrays.asList("jpg", "jpeg", "png", "gif", "bmp"),
            Arrays.asList("mp4", "mov"),
            Arrays.asList("3gp", "m4a", "aac", "amr", "wav", "mp3"),
            Arrays.asList("txt"));

    @Implementation
    protected static String _getAbsolutePathFromLogicalPath(String logicalPath) {
        return new File(Core.cacheFolder(), logicalPath).getPath();
    }

    /** {logical path, absolute path} for each document in the directory. */
    @Implementation
    protected static Object[] _getFilesInDirectory(String logicalPath) {
        String dir = Documents.path(logicalPath);
        List<String> names = Documents.names(dir);
        Object[] files = new Object[names.size()];
        for (int i = 0; i < files.length; i++) {
            String path = new File(dir, names.get(i)).getPath();
            files[i] = new Object[] {Documents.LIBRARY + path, Documents.local(path).getAbsolutePath()};
        }
        return files;
    }

    /** ApplicationFileSystem.ContentType: 1 picture, 2 video, 3 audio, 4 text, else 0. */
    @Implementation
    protected static int _getContentTypeOfFileWithName(String fileName) {
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        for (int i = 0; i < EXTENSIONS.size(); i++)
            if (EXTENSIONS.get(i).contains(extension))
                return i + 1;
        return ApplicationFileSystem.ContentType.UNKNOWN;
    }

    @Implementation
    protected static String _getDefaultExtensionForContentType(int contentType) {
        return contentType > 0 && contentType <= EXTENSIONS.size() ? EXTENSIONS.get(contentType - 1).get(0) : "";
    }
}
