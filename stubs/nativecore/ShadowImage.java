// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.drawing.Image.
package nativecore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.obvavia.drawing.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Image files: a conversion rewrites the file in place, as its callers pass it: the path, a clockwise rotation (0, 90,
 * 180 or 270), and the width and height to scale it to before it is turned.
 */
@Implements(Image.class)
public class ShadowImage {
    @Implementation
    protected static void convertToJpgFile(String path, int rotation, int width, int height) throws IOException {
        convert(path, rotation, width, height, Bitmap.CompressFormat.JPEG);
    }

    @Implementation
    protected static void convertToPngFile(String path, int rotation, int width, int height) throws IOException {
        convert(path, rotation, width, height, Bitmap.CompressFormat.PNG);
    }

    private static void convert(String path, int rotation, int width, int height, Bitmap.CompressFormat format) throws IOException {
        Bitmap image = BitmapFactory.decodeFile(path);
        if (image == null)
            throw new IOException("not an image: " + path);
        Matrix matrix = new Matrix();
        matrix.postScale((float) width / image.getWidth(), (float) height / image.getHeight());
        matrix.postRotate(rotation);
        Bitmap converted = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
        try (FileOutputStream out = new FileOutputStream(path)) {
            converted.compress(format, 90, out);
        }
    }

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
