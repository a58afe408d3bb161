// Stand-in for the native library "ObvaviaMobileFramework": the image conversions of com.obvavia.drawing.Image.
package nativecore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.obvavia.drawing.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Rewrites an image file in place, as its callers pass it: the path, a clockwise rotation (0, 90,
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
}
