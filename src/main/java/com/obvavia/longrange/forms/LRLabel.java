/*
 * Shows a native-backed label in an Android text view. visualise reads the display text, text
 * colour and underline style from the native peer and applies them to the view. Property updaters
 * called from native code push alignment, font, text and word wrap straight to the view.
 * Underlines go through a span that tries to draw a black line of a chosen thickness. Touches on
 * the inner view reach the element's shared touch handling only while interaction is enabled.
 */
package com.obvavia.longrange.forms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;

import com.obvavia.IntEnumUtil;
import com.obvavia.StringUtil;
import com.obvavia.drawing.ColorUtil;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.drawing.VerticalAlignment;
import com.obvavia.longrange.Font;
import com.obvavia.ui.ViewHandlingTouchEvent;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public class LRLabel extends LRElement {

	/**
	 * Colour used when the native peer reports an undefined text colour; it stays
	 * ColorUtil.UNDEFINED until setDefaultTextColor is called.
	 */
	private int mDefaultTextColor = ColorUtil.UNDEFINED;
	private int mTextColor = ColorUtil.UNDEFINED;
	
	public LRLabel() {
		// The inner view is created here, so view() can always cast getInnerView() to the inner
		// TextView class.
		setInnerView(new TextView(getContext()));
	}

	protected TextView view() {
		return (TextView) getInnerView();
	}

	public void setDefaultTextColor(int color) {
		mDefaultTextColor = color;
	}
	@Override
	protected void visualise() {
		// Base visualisation runs first, then colour, then text, so the peer's display text
		// replaces any text set earlier by NI_updatePropertyText.
		super.visualise();
		visualiseTextColor();
		visualiseTextOrValue();
	}
	
	private void visualiseTextOrValue() {
		// A null display text becomes empty, so the span below always covers a valid range of
		// length zero or more.
		String displayText = StringUtil
				.emptyStringIfNull(_getDisplayText(peer()));
		int underlineStyle = _getUnderlineStyle(peer());

		// 0 = none, 1 = thin, 2 = thick
		if (underlineStyle != 0) {
			// Any non-zero style other than 1 or 2 keeps this width of 2; style 2 doubles it to 4.
			float textThickness = 2;

			if (underlineStyle == 1) {
				textThickness = 2;
			} else if (underlineStyle == 2) {
				textThickness = 4;
			}

			SpannableString content = new SpannableString(displayText);
			// The underline is always black, whatever the text colour, and covers the whole text;
			// 0 is passed as the span flags.
			content.setSpan(new CustomUnderlineSpan(Color.BLACK, textThickness),
					0, displayText.length(), 0);
			view().setText(content);
		} else {
			view().setText(displayText);
		}
	}
	
	private void visualiseTextColor() {
		int textColor = _getTextColor(peer());
		
		// For example, if the peer returns ColorUtil.UNDEFINED, the label shows mDefaultTextColor
		// instead.
		if (ColorUtil.isUndefined(textColor)) {
			view().setTextColor(mDefaultTextColor);
		} else {
			view().setTextColor(textColor);
		}
	}

	@Override
	protected void setPropertyVerticalAlignment(VerticalAlignment value) {
		view().setVerticalAlignment(value);
	}

	// ------------------------------------------------------------------------------------
	// Native interface
	// ------------------------------------------------------------------------------------

	private native String _getDisplayText(long peer);

	private native int _getTextColor(long peer);
	
	private native int _getUnderlineStyle(long peer);
	
	// ------------------------------------------------------------------------------------
	// Property updaters (called from native generated code)
	// ------------------------------------------------------------------------------------

	@SuppressWarnings("unused")
	protected void NI_updatePropertyTextAlignment(int value) {
		// Maps the native int to a HorizontalAlignment, with LEFT passed as the fallback value.
		HorizontalAlignment alignment = (HorizontalAlignment) IntEnumUtil
				.toEnumValue(value, HorizontalAlignment.values(),
						HorizontalAlignment.LEFT);

		view().setHorizontalAlignment(alignment);
	}

	@SuppressWarnings("unused")
	protected void NI_updatePropertyFont(ByteBuffer value) {
		view().setTextFont(Font.fromByteBuffer(value));
	}

	@SuppressWarnings("unused")
	protected void NI_updatePropertyText(String value) {
		// Text set here is plain, without underline; the next visualise replaces it with the
		// peer's display text and underline style.
		view().setText(value);
	}
	
	@SuppressWarnings("unused")
	protected void NI_updatePropertyTextColor(int value) {		
		mTextColor = value;
	}
	
	@SuppressWarnings("unused")
	protected void NI_updatePropertyWordWrap(boolean value) {
		// Turning word wrap on makes the view multiline.
		view().setMultiline(value);
	}	

	// ------------------------------------------------------------------------------------
	// Subclasses
	// ------------------------------------------------------------------------------------

	private class TextView extends TextViewBase implements
			ViewHandlingTouchEvent {

		public TextView(Context context) {
			super(context);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// When interaction is disabled the event is reported as consumed without being
			// handled, so it goes no further.
			if (getInteractionEnabled()) {
				TouchEventInfo touchEventInfo = new TouchEventInfo(this, event);
				// usesParentPosition is true here; passTouchEvent hands the event to the element's
				// handleTouchEvent, and the return value comes from whether that marked it
				// consumed.
				passTouchEvent(touchEventInfo, true);
				return touchEventInfo.isConsumed();
			} else {
				return true;
			}
		}

		@Override
		public void passTouchEvent(TouchEventInfo touchEventInfo,
				boolean usesParentPosition) {
			handleTouchEvent(touchEventInfo, usesParentPosition);
		}
	}

	@SuppressLint("NewApi")
	private class CustomUnderlineSpan extends UnderlineSpan {
		int mColor;
		float mWidth;

		public CustomUnderlineSpan(int color, float width) {
			super();
			mColor = color;
			mWidth = width;
		}

		@SuppressLint("NewApi")
		@Override
		public void updateDrawState(TextPaint ds) {
			// Looks up a two-argument setUnderlineText(int, float) on TextPaint by reflection; if
			// the lookup or the call throws, the one-argument underline is drawn instead, without
			// the custom colour or width.
			try {
				Class<?> cls = TextPaint.class;
				Method m = cls.getMethod("setUnderlineText", Integer.TYPE,
						Float.TYPE);
				m.invoke(ds, mColor, mWidth);
			} catch (Exception e) {
				// fall back to the default underline
				ds.setUnderlineText(true);
			}
		}
	}
}
