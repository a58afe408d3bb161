/*
 * Hands out resource bitmaps and drawables, optionally tinted with a color read from a theme
 * attribute, through reference-counted caches. There is one ReferenceCountedObjectContainer per
 * attribute id, kept in a static SparseArray. Each getter finds or creates the container for its
 * attribute id and asks it for the resource id. On a miss, the container uses ImageResourceFactory
 * to decode the resource and tint it. An attribute id of 0 means the bitmap is not tinted.
 */
package com.obvavia.drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.obvavia.AppResourceManager;
import com.obvavia.Application;
import com.obvavia.ReferenceCountedObject;
import com.obvavia.ReferenceCountedObjectContainer;

public class AppImageResourceManager {

    /**
     * Keyed by attribute id. Nothing in this class removes a container once it has been added.
     */
    private final static SparseArray<ReferenceCountedObjectContainer<Integer,
        Bitmap>> mIconContainers = new SparseArray<>();

    public static Bitmap getBitmap(int resource_id, int attr_id) {
        Bitmap tintedIcon = null;
        Image image = getCountedObject(resource_id, attr_id);
        if (image != null) {
            tintedIcon = image.getBitmap();
        }
        return tintedIcon;
    }

    public static Drawable getDrawable(int resource_id, int attr_id) {
        Drawable tintedDrawable = null;
        Image image = getCountedObject(resource_id, attr_id);
        if (image != null) {
            tintedDrawable = image.getDrawable();
        }
        return tintedDrawable;
    }

    public static Drawable getDrawable(int resource_id, int attr_id, Size received_size) {
        Drawable tintedDrawable = null;
        Image image = getCountedObject(resource_id, attr_id);
        if (image != null) {
            Bitmap bitmap = image.getBitmap();
            // received_size is an out parameter that receives the bitmap's pixel size. It is left
            // untouched when the image is not found.
            if(received_size != null) {
                received_size.setWidth(bitmap.getWidth());
                received_size.setHeight(bitmap.getHeight());
            }
            tintedDrawable = image.getDrawable();
        }
        return tintedDrawable;
    }

    private static Image getCountedObject(int resource_id, int attr_id) {
        ReferenceCountedObjectContainer<Integer, Bitmap> images;

        // A container is created on the first request for an attribute id, so every later request
        // for that id shares its cache.
        images = mIconContainers.get(attr_id);
        if (images == null) {
            images = new ReferenceCountedObjectContainer<>(new
                ImageResourceFactory(attr_id));
            mIconContainers.put(attr_id, images);
        }
        return (Image) images.get(resource_id, null);
    }

    private static class ImageResourceFactory implements ReferenceCountedObjectContainer.Factory<Bitmap> {

        /**
         * Attribute id whose color tints the icons. A value of 0 disables tinting.
         */
        private final int mStyleAttr;
        private final int mColor;

        public ImageResourceFactory(final int style_Attr) {
            mStyleAttr = style_Attr;
            // The color is resolved only once, when this factory is built for the first request
            // with that attribute.
            if (mStyleAttr == 0)
            {
                mColor = 0;
            }
            else {
                mColor = AppResourceManager.getIntValueFromAttribute(mStyleAttr);
            }
        }

        @Override
        public ReferenceCountedObject<Bitmap> createReferenceCountedObject(final Object _iconResId) {
            // The container's key arrives as an Object and is unboxed to the drawable resource id.
            int iconResId = (int)_iconResId;
            Bitmap icon = BitmapFactory.decodeResource(
                Application.getAppContext().getResources(), iconResId);
            if(mStyleAttr != 0 && icon != null) {
                Bitmap tinted = BitmapUtil.monochrome(icon, mColor);
                // The untinted decode is only an intermediate, so it is recycled once the tinted
                // copy exists.
                icon.recycle();
                icon = tinted;
            }
            // A failed decode yields null instead of an Image.
            return icon != null ? new Image(icon) : null;
        }
    }
}
