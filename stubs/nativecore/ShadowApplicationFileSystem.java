// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.ApplicationFileSystem.
package nativecore;

import com.obvavia.longrange.ApplicationFileSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The app's file system: logical paths are relative to the cache folder; content types go by extension. */
@Implements(ApplicationFileSystem.class)
public class ShadowApplicationFileSystem {
    private static final List<List<String>> EXTENSIONS = Arrays.asList(
            Arrays.asList("jpg", "jpeg", "png", "gif", "bmp"),
            Arrays.asList("mp4", "3gp", "mov"),
            Arrays.asList("m4a", "aac", "amr", "wav", "mp3"),
            Arrays.asList("txt"));

    @Implementation
    protected static String _getAbsolutePathFromLogicalPath(String logicalPath) {
        return new File(Core.cacheFolder(), logicalPath).getPath();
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
}
