/*
 * An EditText whose look and key handling are derived from a few flags: multiline, secure entry,
 * editable, plain style and the requested input type. Each setter stores its flag and, only when
 * the value changes, calls visualiseTransformation. That method recomputes the applied input type,
 * transformation and key listener from all the flags together. Appearance defaults captured from
 * the first instance are shared by all instances and are restored when a font, color or style is
 * cleared. Touches on an unfocused field are held back until the finger lifts.
 */
package com.obvavia.longrange.forms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.obvavia.Application;
import com.obvavia.ObjectUtil;
import com.obvavia.drawing.ColorUtil;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.drawing.Padding;
import com.obvavia.drawing.VerticalAlignment;
import com.obvavia.longrange.Font;
import com.obvavia.longrange.R;

import java.text.DecimalFormatSymbols;

	public class EditTextBase extends EditText
	{
		/**
		 * Snapshot of the first instance's text color, background, padding, size and typeface,
		 * reused by every later instance.
		 */
		private static DefaultAppearanceInfo 	mDefaultAppearance = null;
		private boolean 					mPlainStyle;
		private boolean 					mMultiline;
		private boolean 					mSecureTextEntry;
		private boolean						mEditable;
		/**
		 * The input type requested by callers; the type actually applied differs while multiline
		 * or secure entry is on.
		 */
		private int 						mInputType;

		/**
		 * Copy of an ACTION_DOWN received while unfocused, held until ACTION_UP replays it.
		 */
		private MotionEvent					mActionDownEvent;

		
		@SuppressLint("NewApi") public EditTextBase(Context context)
		{
			super(context, null, R.attr.formInputBoxStyle);

			Font.changeViewFontToDefault(this);

			if(mDefaultAppearance == null)
				mDefaultAppearance = new DefaultAppearanceInfo(this);
			mEditable= true;
			mInputType = super.getInputType();
			setVerticalAlignment(VerticalAlignment.TOP); //Make sure that we always have top alignment on multi-line fields
			visualiseTransformation();

			if(Application.getOSVersion() >= Build.VERSION_CODES.HONEYCOMB_MR1)
			{
				// The attach-state listener API exists from this version on; the listener releases
				// a held down event on detach.
				addOnAttachStateChangeListener(new AttachStateChangeListener());
			}
		}
		
		// Text Font
		public void setTextFont(Font font)
		{
			if(font != null)
				font.applyTo(this);
			else
			{
				// getTextSize reports pixels, so the default size is restored in COMPLEX_UNIT_PX
				// to avoid rescaling.
				setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultAppearance.textSize);
				setTypeface(mDefaultAppearance.typeface);
			}
		}
		// Text Color
		@Override
		public void setTextColor(int color)
		{
			super.setTextColor(ColorUtil.isUndefined(color) ? mDefaultAppearance.textColor : color);
		}
		
		// Plain Text Style
		public void setPlainStyle(boolean plainTextStyle)
		{
			if(mPlainStyle != plainTextStyle)
			{
				mPlainStyle = plainTextStyle;
				// Plain style drops the background and padding; turning it off restores the
				// captured defaults.
				if(mPlainStyle)
				{
					setBackgroundDrawable(null);
					setPadding(0, 0, 0, 0);
				}
				else
				{
					setBackgroundDrawable(mDefaultAppearance.background);
					mDefaultAppearance.padding.applyPaddingToView(this);
				}
			}
		}

		// Text Alignment
		public void setHorizontalAlignment(HorizontalAlignment horizontalAlign)
		{
			// Reads the current vertical alignment from the gravity so that changing the
			// horizontal one keeps it.
			VerticalAlignment valign = VerticalAlignment.fromGravity(getGravity());
			setGravity(HorizontalAlignment.toGravity(horizontalAlign) | VerticalAlignment.toGravity(valign));
		}

		public HorizontalAlignment getHorizontalAlignment()
		{
			return HorizontalAlignment.fromGravity(getGravity());
		}

		public VerticalAlignment getVerticalAlignment()
		{
			return VerticalAlignment.fromGravity(getGravity());
		}

		public void setVerticalAlignment(VerticalAlignment verticalAlign)
		{
			HorizontalAlignment halign = HorizontalAlignment.fromGravity(getGravity());
			setGravity(HorizontalAlignment.toGravity(halign) | VerticalAlignment.toGravity(verticalAlign));
		}

		// Multiline
		public void setMultiline(boolean multiline)
		{
			if(mMultiline != multiline)
			{
				mMultiline = multiline;
				visualiseTransformation();
			}
		}

		public boolean isMultiline()
		{
			return mMultiline;
		}

		// Secure text entry
		public void setSecureTextEntry(boolean textPassword)
		{
			if(mSecureTextEntry != textPassword)
			{
				mSecureTextEntry = textPassword;
				visualiseTransformation();
			}
		}

		@SuppressLint("NewApi") private void visualiseTransformation()
		{
			setHorizontallyScrolling(!mMultiline);
			// The branches set the precedence: a requested TYPE_NULL wins, then multiline, then
			// secure entry. With multiline and secure both on, the text is shown plainly on
			// several lines.
			if(mInputType == InputType.TYPE_NULL)
			{
				super.setInputType(InputType.TYPE_NULL);
			}
			else if(mMultiline)
			{
				setTransformationMethod(null);
				super.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);
			}
			else if(mSecureTextEntry)
			{
				setTransformationMethod(PasswordTransformationMethod.getInstance());
				super.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
			}
			else
			{
				setTransformationMethod(SingleLineTransformationMethod.getInstance());
				super.setInputType(mInputType);

				// Numeric fields accept digits, optionally with the locale's decimal separator and minus sign.
				int typeClass = mInputType & InputType.TYPE_MASK_CLASS;
				if(typeClass == InputType.TYPE_CLASS_NUMBER)
				{
					DecimalFormatSymbols decimalFormat = DecimalFormatSymbols.getInstance();
					String keyList = "0123456789";
					// The separator is added when the DECIMAL flag is set and the minus sign when the
					// SIGNED flag is set; with both set, both characters are allowed.
					if((mInputType & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0)
						keyList += decimalFormat.getDecimalSeparator();
					if((mInputType & InputType.TYPE_NUMBER_FLAG_SIGNED) != 0)
						keyList += decimalFormat.getMinusSign();
					// With DECIMAL and SIGNED set in a locale whose decimal separator is a comma,
					// the list is 0123456789,- .
					DigitsKeyListener dkl = DigitsKeyListener.getInstance(keyList);
					setKeyListener(dkl);
				}
			}
			
			// This runs after every branch, so read-only mode always removes the key listener
			// chosen above, while the text stays selectable on Honeycomb and later.
			if(!mEditable)
			{
				setKeyListener(null);
				if (Application.getOSVersion() >= Build.VERSION_CODES.HONEYCOMB)
					setTextIsSelectable(true);
			}
		}
		
		/**
		 * Set input type for this field; the multi-line input type
		 * is used instead while MultiLine is enabled.
		 **/
		@Override
		public void setInputType(int type)
		{
			// Only a changed type triggers a rebuild of the applied settings.
			if(mInputType != type)
			{
				mInputType = type;
				visualiseTransformation();
			}
		}

		public void setEditable(boolean val)
		{
			if(mEditable!=val)
			{
				mEditable = val;
				visualiseTransformation();
			}
		}

		public boolean isEditable()
		{
			return mEditable;
		}

		// Returns the requested input type, not the one applied for multi-line or secure entry
		@Override
		public int getInputType()
		{
			return mInputType; 
		}
		
		@Override
		public boolean 	onTouchEvent(MotionEvent event) 
		{
		    boolean            consumeEvent = false;

		    switch (event.getAction()) 
		    {
				case MotionEvent.ACTION_DOWN:
				{
					// A focused field gets its events directly, and any down event still held is
					// released first.
					if (hasFocus()) 
					{
						mActionDownEvent = ObjectUtil.dispose(mActionDownEvent);
						consumeEvent = super.onTouchEvent(event);
					}
					else
					{
						// Delay this action until ACTION_UP time
						mActionDownEvent = MotionEvent.obtain(event);
						// Returning true keeps the rest of the gesture coming here. The copy is
						// needed because the original event may be reused after dispatch.
						consumeEvent = true;
					}
					break;
				}
				case MotionEvent.ACTION_MOVE:
					// Moves are dropped while a down is held, so dragging across an unfocused
					// field neither scrolls nor selects.
					if(mActionDownEvent == null)
						consumeEvent = super.onTouchEvent(event);
					break;

				case MotionEvent.ACTION_CANCEL:
					consumeEvent = super.onTouchEvent(event);
					break;
				
				case MotionEvent.ACTION_UP:
				{
					boolean consume = true;
					// A held down is replayed first, so the base class receives a complete down-up
					// pair.
					if(mActionDownEvent != null)
					{
						// Cancel pending action down and perform it as normal					
						super.onTouchEvent(mActionDownEvent);
						mActionDownEvent = ObjectUtil.dispose(mActionDownEvent);
					}
					else
					{
						// With no held down, the up is passed on only when the field is focused;
						// otherwise it is not consumed.
						consume = hasFocus();
					}

					if(consume)
					{
						consumeEvent = super.onTouchEvent(event);
					}
					break;
				}
		    }

		    // In read-only mode the soft keyboard is hidden after every touch event.
		    if (!mEditable) 
		    { //check if we are in read-only mode
		    	InputMethodManager imm = (InputMethodManager)Application.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		    	imm.hideSoftInputFromWindow(getWindowToken(), 0);
		    }

		    return consumeEvent;
		}

		private static class DefaultAppearanceInfo
		{
			public int 			textColor;
			public Drawable 	background;
			public Padding		padding;
			public float		textSize;
			public Typeface		typeface;
			
			public DefaultAppearanceInfo(EditTextBase editBox)
			{
				textColor = editBox.getTextColors().getDefaultColor();
				background = editBox.getBackground();
				padding = Padding.fromView(editBox);
				textSize = editBox.getTextSize();
				typeface = editBox.getTypeface();
			}
		}

		///////////////////////////////////////////////////////////////////////////
		@SuppressLint("NewApi") class AttachStateChangeListener implements OnAttachStateChangeListener
		{

			@Override
			public void onViewDetachedFromWindow(View v)
			{
				// Releasing the held event on detach keeps a gesture that was cut off from being
				// replayed at a later ACTION_UP.
				mActionDownEvent = ObjectUtil.dispose(mActionDownEvent);
			}

			@Override
			public void onViewAttachedToWindow(View v)
			{
			}
		}
	}
