// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.drawing.Image.
package nativecore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.obvavia.drawing.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@Implements(Image.class)
public class ShadowImage {
    /**
     * Draws the PNG drawing over the picture, stretched to the picture's size, into a new file (PNG
     * or JPEG) and answers its path; null when either can't be read or the file can't be written.
     */
    @Implementation
    protected static String mergePngFile(String pngFileName, String fromRefPngFileName, boolean png) {
        Bitmap picture = BitmapFactory.decodeFile(fromRefPngFileName);
        Bitmap drawing = BitmapFactory.decodeFile(pngFileName);
        if (picture == null || drawing == null)
            return null;
        Bitmap merged = picture.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(merged).drawBitmap(drawing, null, new Rect(0, 0, merged.getWidth(), merged.getHeight()), null);
        try {
            File file = File.createTempFile("merged", png ? ".png" : ".jpg", new File(Core.tempFolder()));
            try (OutputStream out = new FileOutputStream(file)) {
                merged.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }
}
