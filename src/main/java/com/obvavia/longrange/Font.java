package com.obvavia.longrange;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.obvavia.AppResourceManager;
import com.obvavia.Log;
import com.obvavia.drawing.Pixels;

import java.nio.ByteBuffer;

/***
 * Font object
 */
public class Font
{
	private int mFamily = FontFamily.SYSTEM;
	private boolean mBold;
	private boolean mItalic;
	private float   mSize;

	// we record the default text size (calculated on first access) 
	// in static variable. 
	private static float mDefaultTextSize = -1.0f; 
	private static final float DEFAULT_TEXT_LOGICAL_SIZE = 17.0f; // logical size that maps to the default text size


	private static final Font defaultFont = new Font();

	public Font()
	{
	}

	public Font(float size)
	{
		mSize = size;
	}

	public void setFamily(int family)
	{
		mFamily = family;
	}

	public int getFamily()
	{
		return mFamily;
	}

	public void setBold(boolean bold)
	{
		mBold = bold;
	}

	public boolean isBold()
	{
		return mBold;
	}

	public void setItalic(boolean italic)
	{
		mItalic = italic;
	}

	public boolean isItalic()
	{
		return mItalic;
	}

	public void setSize(float size)
	{
		mSize = size;
	}

	public float getSize()
	{
		return mSize;
	}

	public void applyTo(TextView control)
	{

		float textSize = getTextSize();
		// The computed size is never negative once the default is cached, so this branch always
		// runs.
		if (textSize >= 0){
			//NOTE: We call this way of setting text size instead of control.setTextSize(float) because 
			//      the later takes size interpreted as sp
			//      Our desired size is already converted to pixels and it is important that we don't
			//      perform any conversion here.
			control.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		
		// Family and style resolve separately; style bits such as bold are applied on top of the
		// chosen typeface.
		control.setTypeface(getTypeface(), getTypefaceStyle());
	}

	private Typeface getTypeface()
	{
		Typeface typeface = Typeface.DEFAULT;
		
		// Several families share one platform typeface; unknown values fall back to DEFAULT.
		switch (mFamily)
		{
		case FontFamily.SYSTEM:
			typeface = Typeface.DEFAULT;
			break;
		case FontFamily.ARIAL:
			typeface = Typeface.SANS_SERIF;
			break;
		case FontFamily.VERDANA:
			typeface = Typeface.SANS_SERIF;
			break;
		case FontFamily.TIMES_NEW_ROMAN:
			typeface = Typeface.SERIF;
			break;
		case FontFamily.MONOSPACE:
			typeface = Typeface.MONOSPACE;
			break;
		case FontFamily.COURIER_NEW:
			typeface = Typeface.MONOSPACE;
			break;
		case FontFamily.COURIER:
			typeface = Typeface.MONOSPACE;
			break;
		case FontFamily.HELVETICA:
			typeface = Typeface.DEFAULT;
			break;
			
		default:
			break;
		}
		return typeface;
	}

	private float getTextSize()
	{
		// Cached across all Font instances after the first lookup; the -1 sentinel marks it as not
		// yet read.
		if (mDefaultTextSize < 0) {
			// On first call, retrieve the default size from the default textAppearance.
			int styleResId = AppResourceManager.getResourceIdFromAttribute(android.R.attr.textAppearance);
			String textSizeStrValue =  AppResourceManager.getStyleAttributeStringValue(styleResId, android.R.attr.textSize);
			mDefaultTextSize = Pixels.parse(textSizeStrValue);
			// A parse result of zero means the attribute was missing or unreadable.
			if (mDefaultTextSize == 0.0f) {
			    //NOTE:
			    //  In case we could not retrieve the default size from a style attribute,
				//  we have to use some arbitrary default size: 
				mDefaultTextSize =  16.0f;
				Log.log("Font","Unable to retrieve default text size from style TextAppearance, default to "+
						mDefaultTextSize);
			}
		} 
			
		float textSize = mDefaultTextSize;
		// A size of zero or less means "use the default size". Example: default 32 px and mSize
		// 8.5 give 32 * 8.5 / 17 = 16 px.
		if (mSize > 0)
		{
			// scale the default size relative to the logical default size
			textSize =  mDefaultTextSize * (mSize/DEFAULT_TEXT_LOGICAL_SIZE);
		} 
		return textSize;
	}

	private int getTypefaceStyle()
	{
		int typefaceStyle = Typeface.NORMAL;

		if (mBold)
		{
			if (mItalic)
			{
				typefaceStyle = Typeface.BOLD_ITALIC;
			}
			else
			{
				typefaceStyle = Typeface.BOLD;
			}
		}
		else if (mItalic)
		{
			typefaceStyle = Typeface.ITALIC;
		}

		return typefaceStyle;
	}

	/* deserialization */
	public void readFromByteBuffer(ByteBuffer bb)
	{
		/* size */
		this.mSize = (float)bb.getLong()/100;

		/* bold */
		this.mBold = bb.getInt() != 0;

		/* italic */
		this.mItalic = bb.getInt() != 0;

		/* family */
		this.mFamily = bb.getInt();
	}

	/**
	 * Reads fields in the fixed order size, bold, italic, family and advances bb by 20 bytes. The
	 * size is stored as a long in hundredths, so 1700 becomes 17.0.
	 */
	public static Font fromByteBuffer(ByteBuffer bb)
	{
		Font font = new Font();
		font.readFromByteBuffer(bb);
		
		return font;
	}

	/**
	 * Views that are not TextViews are left unchanged.
	 */
	public static void changeViewFontToDefault(View v)
	{
		if(v instanceof TextView)
		{
			Font.defaultFont.applyTo((TextView)v);
		}
	}
}
