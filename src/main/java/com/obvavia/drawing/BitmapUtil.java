/*
 * Static bitmap helpers for saving to a file, rotating, recoloring, tinting from a theme
 * attribute, decoding files downsampled to a bounding box, and merging one tile of an image file
 * onto the matching tile of another. The recoloring methods build new bitmaps and leave the source
 * untouched. The PassByRef overloads instead swap in the new bitmap and recycle or release the old
 * one. File decoding first reads only the header to get dimensions, then decodes with options
 * derived from them.
 */
package com.obvavia.drawing;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

import com.obvavia.AppResourceManager;
import com.obvavia.Application;
import com.obvavia.PassByRef;
import com.obvavia.ReferenceCountedObjectTracker;
import com.obvavia.longrange.ImageScalingInfo;
import com.obvavia.longrange.Length;
import com.obvavia.longrange.R;
import com.obvavia.ui.UIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    public static void saveBitmapToFile(Bitmap image, File file, int quality, Bitmap.CompressFormat outputFormat) throws IOException {
        saveBitmapToFile(image, file.getAbsolutePath(), quality, outputFormat);
    }

    public static void saveBitmapToFile(Bitmap image, String fileName, int quality, Bitmap.CompressFormat outputFormat) throws IOException {
        // Any format other than JPEG or PNG is saved as PNG. Quality is passed to compress
        // unchanged, and PNG, being lossless, ignores it.
        if (outputFormat != Bitmap.CompressFormat.JPEG && outputFormat != Bitmap.CompressFormat.PNG) outputFormat = Bitmap.CompressFormat.PNG;

        FileOutputStream fos = new FileOutputStream(fileName);
        try {
            image.compress(outputFormat, quality, fos);
        } finally {
            // The stream is closed even when compress throws.
            fos.close();
        }
    }

    public static Bitmap rotate(final Bitmap bitmap, int rotationAngleDegree) {

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix mtx = new Matrix();
        mtx.postRotate(rotationAngleDegree);

        // The result has the rotated bounding size, so a 100x50 bitmap rotated by 90 degrees
        // becomes 50x100. The filter flag smooths angles that are not multiples of 90.
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    public static BitmapDrawable monochrome(BitmapDrawable drawable, int color)
    {
        if (drawable != null) {
            Bitmap bm = drawable.getBitmap();
            if (bm != null) {
                bm = monochrome(bm, color);
                // The new drawable has no Resources, so its density is taken from the bitmap. A
                // null drawable, or one without a bitmap, is returned as given.
                BitmapDrawable toret = new BitmapDrawable(null, bm);
                toret.setTargetDensity(bm.getDensity());
                return toret;
            }
        }
        return drawable;
    }

    public static Bitmap monochrome(Bitmap original, int color)
    {
        Bitmap res = null;

        if (original != null) {
            final int height = original.getHeight();
            final int width = original.getWidth();
            Bitmap.Config bitmapConfig = original.getConfig();

            // Bitmaps such as hardware or unusual-format ones can report a null config, so
            // ARGB_8888 is used for the copy in that case.
            if(bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;   // can be null here
            }

            res = Bitmap.createBitmap(width, height, bitmapConfig);
            for (int y = 0; y < height; ++y) {
                for (int x = 0; x < width; ++x) {
                    int alpha = Color.alpha(original.getPixel(x, y));
                    // Keeps each pixel's alpha and takes only the RGB of color, so the alpha of
                    // color is ignored. For example, a pixel with alpha 0x80 and color 0xFF336699
                    // becomes 0x80336699. Fully transparent pixels stay 0.
                    int resColor = alpha != 0 ? Color.argb(alpha, Color.red(color),
                            Color.green(color), Color.blue(color)) : 0;
                    res.setPixel(x, y, resColor);
                }
            }

        }

        return res;
    }

    public static Bitmap invert(Bitmap original)
    {
        Bitmap res = null;

        if (original != null) {
            final int height = original.getHeight();
            final int width = original.getWidth();
            Bitmap.Config bitmapConfig = original.getConfig();

            if(bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;   // can be null here
            }

            res = Bitmap.createBitmap(width, height, bitmapConfig);
            for (int y = 0; y < height; ++y) {
                for (int x = 0; x < width; ++x) {
                    int pixel = original.getPixel(x, y);
                    // Each color channel is mirrored and alpha is kept. For example, red 200
                    // becomes 55.
                    int resColor = Color.argb(Color.alpha(pixel),
                            255 - Color.red(pixel),
                            255 - Color.green(pixel),
                            255 - Color.blue(pixel));
                    res.setPixel(x, y, resColor);
                }
            }

        }

        return res;
    }

    public static BitmapDrawable getBitmapDrawable(Bitmap image) {
        return new BitmapDrawable(Application.getAppContext().getResources(), image);
    }

    public static Bitmap monochromeUsingColorFromAttr(Bitmap unfilledBitmap, int attr_id)
    {
        final int color = AppResourceManager.getIntValueFromAttribute(attr_id);
        return monochrome(unfilledBitmap, color);
    }

    public static void monochromeUsingColorFromAttr(final PassByRef<Bitmap> bitmap,
        final int attr_id) {
        final Bitmap source = bitmap.value;
        // The caller's reference now points at the tinted copy, and the original is recycled, so
        // no other holder may keep using it.
        bitmap.value = monochromeUsingColorFromAttr(source, attr_id);
        source.recycle();
    }

    public static void monochromeUsingColorFromAttr(final PassByRef<Image> image, final int attr_id,
        ReferenceCountedObjectTracker<Bitmap> images_tracker) {
        Image image_to_tint = image.value;
        if (image_to_tint != null) {
            // The replacement Image is registered with the tracker after the old one is released,
            // so the tracker ends up owning only the tinted image.
            image.value = new Image(monochromeUsingColorFromAttr(
                image_to_tint.getBitmap(), attr_id));
            images_tracker.release(image_to_tint);
            images_tracker.add(image.value);
        }
    }

    public static Size getImageSize(String filename)
    {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is read, so no pixel memory is allocated. When the file cannot be
            // decoded, outWidth and outHeight are -1.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filename, options);
            return new Size(options.outWidth, options.outHeight);
    }

    public static Bitmap getScaledBitmapWithOriginalAspectRatio(String filename, int maxWidth, int maxHeight)
    {
        return getScaledBitmapWithOriginalAspectRatio(filename, maxWidth, maxHeight, true);
    }

    @SuppressLint("NewApi")
    public static Bitmap getScaledBitmapWithOriginalAspectRatio(String filename, int maxWidth, int maxHeight, boolean show_errors) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        options.inJustDecodeBounds = false;
        // The sample size comes from whichever side limits the fit. For example, a 4000x3000 file
        // in a 1000x1000 box has aspect 1.33 > 1.0, so the sample is 4000/1000=4, giving 1000x750.
        // The decoder rounds a sample of 3 down to 2. If either limit is not positive, the image
        // is decoded at full size.
        if ((maxWidth > 0) && (maxHeight > 0)) {
            float maxA = (float) maxWidth/maxHeight;
            float originalA = (float) options.outWidth/options.outHeight;
            if(originalA > maxA) {
                options.inSampleSize = options.outWidth / maxWidth;
            } else {
                options.inSampleSize = options.outHeight / maxHeight;
            }
        }

        try {
            if (Application.getOSVersion() >= Build.VERSION_CODES.HONEYCOMB) {
                // A mutable bitmap lets callers draw onto the result directly.
                options.inMutable = true;
            }
            options.inPurgeable = true;
            options.inInputShareable = true;
            return BitmapFactory.decodeFile(filename, options);
        }
        catch (OutOfMemoryError e) {
            if(show_errors) {
                UIUtil.showMessage(R.string.main_documentlibrary_error_imageoutofmemlimit);
            }
            return null;
        }
    }

    public static Bitmap getScaledBitmap(String filename, int maxWidth, int maxHeight) {
        Bitmap res = getScaledBitmapWithOriginalAspectRatio(filename, maxWidth, maxHeight);
        if(res == null) {
            return null;
        }
        // The downsampled bitmap is only approximately sized, so ImageScalingInfo scales it
        // against the limits and the intermediate is recycled.
        if((maxWidth > 0) && (maxHeight > 0)) {
            Bitmap dst = (new ImageScalingInfo(new Length(maxWidth, 0), new Length(maxHeight, 0))).scaleBitmap(res);
            res.recycle();
            res = dst;
        }
        return res;
    }

    /**
     * Decodes tile (hor_tile_index, vert_tile_index) from each file, stretches the top file's tile
     * over the bottom file's tile, and rewrites the bottom file with the result. Note that
     * vert_tile_index comes before hor_tile_index in the parameter list. Tiles are computed
     * separately for each image, so two images of different sizes still pair up tile for tile.
     */
    @SuppressLint("NewApi")
    public static void mergeImageInTiles(String topImageFileName, String bottomImageFileName, Bitmap.CompressFormat format, int hor_tiles_count, int vert_tiles_count, int vert_tile_index, int hor_tile_index) {

        Size topImageSize;
        topImageSize = getImageSize(topImageFileName);
        Size bottomImageSize;
        bottomImageSize = getImageSize(bottomImageFileName);
        // A zero tile count skips the merge, which avoids dividing by zero below.
        if(!((hor_tiles_count==0) || (vert_tiles_count==0))) {

            FileInputStream istr1 = null;
            FileInputStream istr2 = null;
            Bitmap bmp1 = null;
            Bitmap bmp2 = null;

            try {
                File file1 = new File(topImageFileName);
                istr1 = new FileInputStream(file1);
                BitmapRegionDecoder decoder1 = BitmapRegionDecoder.newInstance(istr1, false);
                File file2 = new File(bottomImageFileName);
                istr2 = new FileInputStream(file2);
                BitmapRegionDecoder decoder2 = BitmapRegionDecoder.newInstance(istr2, false);

                int tile_width1 = topImageSize.getWidth() / hor_tiles_count;
                int tile_height1 = topImageSize.getHeight() / vert_tiles_count;
                int tile_width2 = bottomImageSize.getWidth() / hor_tiles_count;
                int tile_height2 = bottomImageSize.getHeight() / vert_tiles_count;


                int left1 = tile_width1 * hor_tile_index;
                int top1 = tile_height1 * vert_tile_index;
                int left2 = tile_width2 * hor_tile_index;
                int top2 = tile_height2 * vert_tile_index;
                // if we process the last tile add remaining stripes
                if(hor_tile_index == (hor_tiles_count - 1)) {
                    // For example, width 1003 split into 4 tiles gives 250 per tile, and the last
                    // tile at left 750 grows to 253, so the remaining columns are covered.
                    tile_width1 += topImageSize.getWidth() % hor_tiles_count;
                    tile_width2 += bottomImageSize.getWidth() % hor_tiles_count;
                }
                if(vert_tile_index == (vert_tiles_count - 1)) {
                    tile_height1 += topImageSize.getHeight() % vert_tiles_count;
                    tile_height2 += bottomImageSize.getHeight() % vert_tiles_count;
                }

                BitmapFactory.Options o = new BitmapFactory.Options();
                if (Application.getOSVersion() >= Build.VERSION_CODES.HONEYCOMB) {
                    // Mutability is requested so the bottom tile can usually be drawn on without a
                    // copy.
                    o.inMutable = true;
                }

                bmp1 = decoder1.decodeRegion(new Rect(left1, top1, left1 + tile_width1, top1 + tile_height1), o);
                bmp2 = decoder2.decodeRegion(new Rect(left2, top2, left2 + tile_width2, top2 + tile_height2), o);

                if((bmp1 != null) && (bmp2 != null)) {
                    if(!bmp2.isMutable()) {
                        // A Canvas needs a mutable bitmap, so an immutable decode is replaced by a
                        // mutable ARGB_8888 copy.
                        Bitmap copy = bmp2.copy(Bitmap.Config.ARGB_8888, true);
                        bmp2.recycle();
                        bmp2 = copy;
                    }
                    Canvas canvas = new Canvas(bmp2);
                    // The top tile is stretched to the bottom tile's rectangle.
                    canvas.drawBitmap(bmp1, null, new RectF(0, 0, tile_width2, tile_height2), null);

                    // Written only when both tiles decoded, so a failed decode leaves the file
                    // unchanged.
                    saveBitmapToFile(bmp2, file2, 100, format);
                }
            } catch (Exception e) {
                // merge failures are ignored
            } finally {
                // Runs on every path, so both streams are closed and both decoded tiles recycled
                // even after a failure.
                try {
                    if (istr1 != null) istr1.close();
                    if (istr2 != null) istr2.close();
                    if (bmp1 != null) bmp1.recycle();
                    if (bmp2 != null) bmp2.recycle();
                } catch (Exception e) {
                    // cleanup failures are ignored
                }
            }
        }
    }
}
