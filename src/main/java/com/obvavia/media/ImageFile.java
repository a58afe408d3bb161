/*
 * Converts between Android's ExifInterface and a flat Object array of alternating tag name and
 * value strings, and reports an image's dimensions as text. The private toObjectArray builds that
 * array from fixed lists of integer, double and string tags. SaveExif passes it to the native
 * _saveExif, NI_readJpegExif returns it for a file path, and NI_saveJpegExif writes such pairs
 * back into a file.
 */
package com.obvavia.media;

import android.media.ExifInterface;

import com.obvavia.drawing.BitmapUtil;
import com.obvavia.drawing.Size;

import java.io.IOException;
import java.util.ArrayList;

public class ImageFile {
    public static void SaveExif(String path, ExifInterface ei) {

        _saveExif(path, toObjectArray(ei));

    }

    /**
     * values must alternate a tag name and its value, both Strings, so its length must be even;
     * with an odd length the second read runs past the end and throws
     * ArrayIndexOutOfBoundsException, which the IOException handler does not catch.
     */
    protected static void NI_saveJpegExif(String path, Object[] values) {
        try {
            ExifInterface exif = new ExifInterface(path);

            // values holds tag/value pairs
            for (int i = 0; i < values.length;) {
                exif.setAttribute((String)values[i++], (String)values[i++]);
            }
            
            // Changes made by setAttribute only reach the file once saveAttributes runs; an
            // IOException here or while opening is printed and nothing is written.
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected static Object[] NI_readJpegExif(String path) {
        // If the file can't be opened or read, this stays an empty array, so callers get zero
        // pairs rather than null.
        Object[] result = new Object[]{};
        
        try {
            ExifInterface exif = new ExifInterface(path);
            result = toObjectArray(exif);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
    protected static String NI_getImageSize(String path) {
        Size size = BitmapUtil.getImageSize(path); 
        // For example, a 640 by 480 image gives "640x480".
        return size.getWidth() + "x" + size.getHeight();
    }

    private static Object[] toObjectArray(ExifInterface exif) {
        
        ArrayList<Object> objs = new ArrayList<Object>();
        
        final String[] INTEGER_INFOS = {
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.TAG_FLASH,
                ExifInterface.TAG_IMAGE_WIDTH,
                ExifInterface.TAG_IMAGE_LENGTH,
                ExifInterface.TAG_GPS_ALTITUDE_REF,
                ExifInterface.TAG_PIXEL_X_DIMENSION,
                ExifInterface.TAG_PIXEL_Y_DIMENSION,
        };

        final String[] DOUBLE_INFOS = {
                ExifInterface.TAG_GPS_ALTITUDE,
                ExifInterface.TAG_FOCAL_LENGTH,
        };

        final String[] STRING_INFOS = {
                ExifInterface.TAG_DATETIME,
                ExifInterface.TAG_MAKE,
                ExifInterface.TAG_MODEL,
                ExifInterface.TAG_GPS_LATITUDE,
                ExifInterface.TAG_GPS_LONGITUDE,
                ExifInterface.TAG_GPS_LATITUDE_REF,
                ExifInterface.TAG_GPS_LONGITUDE_REF,
                ExifInterface.TAG_EXPOSURE_TIME,
                ExifInterface.TAG_F_NUMBER,
                ExifInterface.TAG_ISO_SPEED_RATINGS, 
                ExifInterface.TAG_GPS_TIMESTAMP,
                ExifInterface.TAG_GPS_DATESTAMP,
                ExifInterface.TAG_GPS_PROCESSING_METHOD,
        };
         
        // A null exif yields an empty array. Integer tags come first, then double tags, then
        // string tags, and each tag that is present adds two entries.
        if (exif != null) {
            for (String tagName : INTEGER_INFOS) {
                Integer value = exif.getAttributeInt(tagName, Integer.MIN_VALUE);
                // Integer.MIN_VALUE is the default passed to getAttributeInt and marks a missing
                // tag; value is unboxed, so the comparison is numeric. An orientation of 6 adds
                // the tag name followed by "6".
                if (value != Integer.MIN_VALUE) {
                    objs.add(tagName);
                    objs.add(value.toString());
                }
            }
            
            for (String tagName : DOUBLE_INFOS) {
                // Double.MIN_VALUE, the smallest positive double rather than the most negative
                // one, is the default that marks a missing tag; value is unboxed for the
                // comparison.
                Double value = exif.getAttributeDouble(tagName, Double.MIN_VALUE);
                if (value != Double.MIN_VALUE) {
                    objs.add(tagName);
                    objs.add(value.toString());
                }
            }
    
            for (String info : STRING_INFOS) {
                String value = exif.getAttribute(info);
                if (value != null) {
                    objs.add(info);
                    objs.add(value);
                }
            }
        }
        
        return objs.toArray();
    }

    public static ExifInterface ReadExif(String path) {
        return null;
    }

    /**
     * Declared native, so its body comes through JNI from a loaded library; it receives the path
     * and the tag/value pair array.
     */
    private static native void _saveExif(String path, Object[] data);
}
