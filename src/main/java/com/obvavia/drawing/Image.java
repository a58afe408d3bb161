/*
 * Reference-counted holder of a Bitmap that also builds a BitmapDrawable on first request and
 * caches it. When the base class disposes the object, the bitmap is recycled and the cached
 * drawable is dropped. The class also declares native methods that convert and merge image files.
 */
package com.obvavia.drawing;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.obvavia.ReferenceCountedObject;

public class Image extends ReferenceCountedObject<Bitmap>
{
    private Drawable mDrawable;

    public Image(Bitmap bitmap) {
        super(bitmap);
    }

    public Bitmap getBitmap() { return getObject(); }

    public Drawable getDrawable() {
        // Built only once, so every caller shares the same Drawable instance.
        if(mDrawable == null) {
            Bitmap src = getObject();
            if(src != null) {
                mDrawable = BitmapUtil.getBitmapDrawable(src);
            }
        }
        return mDrawable;
    }

    @Override
    protected void disposeObject() {

        Bitmap bm = getObject();
        if(bm != null) {
            // Drawables handed out earlier wrap this bitmap, so they must not be drawn after
            // disposal.
            bm.recycle();
        }
        if(mDrawable != null) {
            mDrawable = null;
        }
    }

    public static native void convertToJpgFile(String jpgFileName, int rotation, int width, int height);
    public static native void convertToPngFile(String pngFileName, int rotation, int width, int height);
    public static native String mergePngFile(String pngFileName, String fromRefPngFileName, boolean png);

}
