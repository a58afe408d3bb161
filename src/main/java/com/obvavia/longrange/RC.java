/*
 * Short static entry points that forward resource lookups to AppResourceManager for strings,
 * drawables, bitmaps, colors, and ids resolved from theme attributes.
 */
package com.obvavia.longrange;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.obvavia.AppResourceManager;

//RC - Resource Manager
public class RC
{
	//Reference by attribute id, returning resource id
	public static int attrid(int attrId)
	{
		return AppResourceManager.getResourceIdFromAttribute(attrId);
	}

	//String reference methods
	public static String S(int resourceId)
	{
		return AppResourceManager.getString(resourceId);
	}

	public static String S(int resourceId, String ... formatArgs)
	{
		// The format arguments are Strings only and are forwarded as given.
		return AppResourceManager.getString(resourceId, formatArgs);
	}

	public static Drawable D(int resourceId)
	{
		return AppResourceManager.getDrawable(resourceId);
	}

	public static Drawable D(int resourceId, int color)
	{
		return AppResourceManager.getDrawable(resourceId, color);
	}
	
	public static Bitmap B(int resourceId)
	{
		return AppResourceManager.getBitmap(resourceId);
	}
	
	public static int C(int colorId)
	{
		return AppResourceManager.getColor(colorId);
	}

	public static int C_A(int colorResId)
	{
		// Takes an attribute id, not a color id: it is first resolved to a resource id and then
		// that id's color is read, combining attrid and C.
		return AppResourceManager.getColor(AppResourceManager.getResourceIdFromAttribute(colorResId));
	}
}
