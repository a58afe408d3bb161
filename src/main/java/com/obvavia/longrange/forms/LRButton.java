/*
 * Presents a form element as a platform push button. The instance initializer installs the inner
 * Button, visualise copies the label from the native peer, and the NI_updateProperty methods pass
 * face colour, text colour and font to it. The first Button built records the platform default
 * text colour and background in a static record that later buttons share, and an undefined colour
 * falls back to those defaults.
 */
package com.obvavia.longrange.forms;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;

import com.obvavia.drawing.ColorUtil;
import com.obvavia.longrange.Font;
import com.obvavia.ui.ViewHandlingTouchEvent;

import java.nio.ByteBuffer;

public class LRButton extends LRElement {

	// block init
	{
		Context context = getContext();
		setInnerView(new Button(context));
	}
	protected Button view() {
		return (Button) getInnerView();
	}
	@Override
	protected void visualise() {
		super.visualise();
		visualiseText();
		// Stops a tap from first giving the button focus, so the first tap counts as a click.
		view().setFocusableInTouchMode(false);
	}
	private void visualiseText() {
		String buttonLabel = _getText(peer());
		view().setText(buttonLabel);
	}

	// ///////////////////////////////////////////
	// updatePropertyXXX Methods
	// ///////////////////////////////////////////
	protected void NI_updatePropertyButtonBorder() {
	}
	protected void NI_updatePropertyButtonFaceColor(int buttonFaceColor) {
		Button button = view();
		button.setFaceColor(buttonFaceColor);
	}
	protected void NI_updatePropertyTextColor(int textColor) {
		Button button = view();
		button.setTextColor(textColor);
	}
	protected void NI_updatePropertyFont(ByteBuffer fontData) {
		Font font = Font.fromByteBuffer(fontData);
		Button button = view();
		button.setFont(font);
	}

	@Override
	protected boolean shouldHandleOnClick() {
		// A disabled inner view reports no click, whatever the base class would decide.
		if (getInnerView().isEnabled()) {
			return super.shouldHandleOnClick();
		}
		else {
			return false;
		}
	}

	private static class DefaultAppearanceInfo {
		public DefaultAppearanceInfo(Button button) {
            textColor = button.getTextColors().getDefaultColor();
			Drawable defaultBackground = button.getBackground();
			if (defaultBackground != null) {
				// The constant state is kept so each restore can build a fresh drawable with
				// newDrawable.
				background = defaultBackground.getConstantState();
			}
		}
		public int textColor;
		public Drawable.ConstantState background;
	}
	/**
	 * Filled by the first Button constructed and then shared by every later one.
	 */
	private static DefaultAppearanceInfo mDefaultAppearance = null;
	private class Button extends android.widget.Button implements ViewHandlingTouchEvent
	{
		public Button(Context context) {
			super(context);
			Font.changeViewFontToDefault(this);
			if (mDefaultAppearance == null) {
				mDefaultAppearance = new DefaultAppearanceInfo(this);
			}
		}
		@Override
		public void setTextColor(int color) {
			// An undefined colour restores the recorded platform default.
			int colorToUse = ColorUtil.isUndefined(color) ? mDefaultAppearance.textColor : color;
			super.setTextColor(colorToUse);
		}

		/**
		 * Starts undefined, so a first call with that same value is ignored and leaves the
		 * platform background in place.
		 */
		private int mFaceColor = ColorUtil.UNDEFINED;
		public void setFaceColor(int faceColor) {
			// Repeating the current colour returns early without rebuilding the background.
			if (faceColor != mFaceColor) {
				mFaceColor = faceColor;

				visualiseFaceAndBorder();
			}
		}
		public void setFont(Font font) {
			if (font != null) {
				font.applyTo(this);
			}
		}
	
		private void visualiseFaceAndBorder() {
			Drawable drawableToUse = null;

			if (!ColorUtil.isUndefined(mFaceColor))	{
				// Both gradient stops use the same colour, giving a solid fill with a one pixel
				// stroke of that colour and corner radius 10.
				GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {
					mFaceColor,
					mFaceColor
				});
				drawableToUse = gd;

				gd.setStroke(1, mFaceColor);
				gd.setCornerRadius(10);
			}
			else {
				drawableToUse = mDefaultAppearance.background.newDrawable();
			}

			super.setBackgroundDrawable(drawableToUse);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (getInteractionEnabled()) {
				passTouchEvent(new TouchEventInfo(this, event), true);
				return super.onTouchEvent(event);
			}
			else {
				// Consuming the event keeps a non-interactive button from clicking or passing the
				// touch to its parent.
				return true;
			}
		}
		@Override
		public void passTouchEvent(TouchEventInfo info, boolean callSuper) {
			handleTouchEvent(info, callSuper);
		}
	}

	// Native Methods
    private native String _getText(long peer);

}
