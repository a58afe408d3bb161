/*
 * Static facade over Android resources and the main activity's theme. Theme attribute lookups are
 * resolved through the main activity's theme and cached per attribute id in a process-wide map.
 * The first lookup of an id must therefore happen after Application.initialize has set the main
 * activity, and later lookups read the cached value even if the theme changes. Strings come from
 * the application context's resources and are passed through String.format only when format
 * arguments are given. Drawables and bitmaps are handed to AppImageResourceManager, with 0 passed
 * as the color when none is given.
 */
package com.obvavia;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.TypedValue;

import com.obvavia.drawing.AppImageResourceManager;

//--------------------------------------------------------------------------------------------------
// Class AppResourceManager
//--------------------------------------------------------------------------------------------------
public class AppResourceManager
{
	/**
	 * Snapshot of one resolved theme attribute: the resource id it points to and its raw data
	 * word.
	 */
	private static class AttrInfo
	{
		public int resourceId;
		public int intValue;

		//----------------------------------------------------------------------------------------------
		// Constructor
		//----------------------------------------------------------------------------------------------
		public AttrInfo(TypedValue val)
		{
			resourceId = val.resourceId;
			// data holds the raw value for the attribute's type, for example a color's ARGB int or
			// a packed dimension; it is stored as is, with no interpretation here.
			intValue = val.data;
		}
	}

	/**
	 * Attribute id to resolved value; entries are added and never removed, and the map is static
	 * and unsynchronized.
	 */
	private final static SparseArray<AttrInfo> mAttrMap = new SparseArray<AttrInfo>();

	/**
	 * Fetched on every call from the application context, not stored.
	 */
	private static Resources R()
	{
		return Application.getAppContext().getResources();
	}

	private static Resources.Theme getTheme()
	{
		// Dereferences the main activity, so it needs Application.initialize to have run first.
		return Application.getMainActivity().getTheme();
	}

	//----------------------------------------------------------------------------------------------
	// getResourceIdFromAttribute
	//----------------------------------------------------------------------------------------------
	public static int getResourceIdFromAttribute(int attrId)
	{
		AttrInfo attrInfo = getAttrInfo(attrId);
		return attrInfo.resourceId;
	}

	//----------------------------------------------------------------------------------------------
	// getIntValueFromAttribute
	//----------------------------------------------------------------------------------------------
	public static int getIntValueFromAttribute(int attrId)
	{
		AttrInfo attrInfo = getAttrInfo(attrId);
		return attrInfo.intValue;
	}

	/**
	 * On a cache miss the theme resolves the attribute with resolveRefs set to true, so references
	 * are followed to the final value. The boolean result of resolveAttribute is not checked, so
	 * whatever the TypedValue holds afterwards is cached and returned.
	 */
	private static AttrInfo getAttrInfo(int attrId)
	{
		AttrInfo attrInfo = mAttrMap.get(attrId);
		if (attrInfo == null)
		{
			Resources.Theme theme = getTheme();

			TypedValue val = new TypedValue();
			theme.resolveAttribute(attrId, val, true);
			attrInfo = new AttrInfo(val);
			mAttrMap.put(attrId, attrInfo);
		}
		return attrInfo;
	}

	public static float getStyleAttributeFloatValue(int styleId, int attributeId, float defaultValue)
	{
		Resources.Theme theme = getTheme();
		// The TypedArray is built for the single requested attribute, so index 0 refers to it;
		// recycle returns it to the pool once the value is read.
		TypedArray array = theme.obtainStyledAttributes(styleId, new int[] {attributeId});
		float result = array.getFloat(0, defaultValue);
		array.recycle();
		return result;
	}

	public static String getStyleAttributeStringValue(int styleId, int attributeId)
	{
		Resources.Theme theme = getTheme();
		TypedArray array = theme.obtainStyledAttributes(styleId, new int[] {attributeId});
		String result = array.getString(0);
		array.recycle();
		return result;
	}

	//--------------------------------------------------------------------------------------------------
	// getString
	//--------------------------------------------------------------------------------------------------
	public static String getString(int id)
	{
		// getText may return styled text; toString drops the spans, and a null result becomes the
		// empty string.
		CharSequence text = R().getText(id);
		return text != null ? text.toString() : "";
	}

	//--------------------------------------------------------------------------------------------------
	// getString
	//--------------------------------------------------------------------------------------------------
	public static String getString(int resourceId, String... formatArgs)
	{
		String result = getString(resourceId);
		// With no arguments the raw resource text is returned unformatted, so a literal percent
		// sign in it stays as written; with arguments the text is used as a String.format pattern.
		if (formatArgs != null && formatArgs.length > 0)
		{
			Object[] formatObjArgs = new Object[formatArgs.length];
			for (int i = 0; i < formatObjArgs.length; i++)
			{
				formatObjArgs[i] = formatArgs[i];
			}
			result = String.format(result, formatObjArgs);
		}
		return result;
	}

	//--------------------------------------------------------------------------------------------------
	// getString
	//--------------------------------------------------------------------------------------------------
	public static String getString(String resourceName, String... formatArgs)
	{
		String packageName = Application.getAppContext().getPackageName();
		// getIdentifier returns 0 when no string resource has that name, and getString(0) then
		// fails inside Resources.getText.
		int resourceId = R().getIdentifier(resourceName, "string", packageName);
		String result = getString(resourceId);

		if (formatArgs != null && formatArgs.length > 0)
		{
			Object[] formatObjArgs = new Object[formatArgs.length];
			for (int i = 0; i < formatObjArgs.length; i++)
			{
				formatObjArgs[i] = formatArgs[i];
			}
			result = String.format(result, formatObjArgs);
		}
		return result;
	}

	public static Drawable getDrawable(int resourceId)
	{
		// Passes 0 as the color.
		return AppImageResourceManager.getDrawable(resourceId, 0);
	}

	public static Drawable getDrawable(int resourceId, int color)
	{
		return AppImageResourceManager.getDrawable(resourceId, color);
	}

	public static Bitmap getBitmap(int resourceId)
	{
		return AppImageResourceManager.getBitmap(resourceId, 0);
	}

	public static Bitmap getBitmap(int resourceId, int color)
	{
		return AppImageResourceManager.getBitmap(resourceId, color);
	}

	public static int getColor(int resourceId)
	{
		return R().getColor(resourceId);
	}
}
