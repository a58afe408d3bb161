/*
 * Null-tolerant helpers for releasing a resource according to its type and for comparing two
 * objects.
 */
package com.obvavia;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.view.MotionEvent;

public class ObjectUtil
{
    /**
     * Calls the release method of the first type that matches, and ignores any other type. It
     * always returns null, so callers can write field = dispose(field).
     */
    public static <T> T dispose(T obj)
    {
        if (obj != null)
        {
            if (obj instanceof Disposable)
            {
                ((Disposable)obj).dispose();
            }
            else if (obj instanceof Bitmap)
            {
                ((Bitmap)obj).recycle();
            }
            else if (obj instanceof Camera)
            {
                ((Camera)obj).release();
            }
            else if (obj instanceof MediaPlayer)
            {
                ((MediaPlayer)obj).release();
            }
            else if (obj instanceof MotionEvent)
            {
                ((MotionEvent)obj).recycle();
            }
        }

        return null;
    }

    public static boolean equals(Object a, Object b)
    {
        // Reference equality short-circuits, so two nulls are equal and a single null is unequal;
        // otherwise a.equals(b) decides.
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.equals(b);
    }
}
