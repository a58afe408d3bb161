/*
 * Presents a checkbox form element as a horizontal row holding a SubCheckBox at child index 0 and
 * a label at index 1, which the checkbox() and label() accessors rely on. visualise pulls the
 * checked state, label text and an icon size category from the native peer, while property updates
 * restyle the label. User toggles are written back to the model with reason 1. Changes pushed from
 * the model are marked with a flag so the change listener does not echo them back.
 */
package com.obvavia.longrange.forms;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.obvavia.Application;
import com.obvavia.longrange.Font;
import com.obvavia.longrange.R;
import com.obvavia.ui.ViewHandlingTouchEvent;

import java.nio.ByteBuffer;

public class LRCheckbox extends LRElement {

	// Init
	{
		setInnerView(new CheckBoxView(getContext()));
	}
	// ViewAccessors
	protected CheckBoxView view() {
		return (CheckBoxView) getInnerView();
	}
	protected SubCheckBox checkbox() {
		return (SubCheckBox) view().getChildAt(0);
	}
	protected TextViewBase label() {
		return (TextViewBase) view().getChildAt(1);
	}
	@Override
	protected void visualise() {
		super.visualise();
		checkbox().setCheckedFromModel(getValueInModel());
		label().setText(getTextInModel());

		// Category 1 scales the box to 1.3 and category 2 doubles it and adds 10dp margins on each
		// side, since scaling does not change the layout size; any other value resets the scale to
		// 1.
		switch (_getIconSizeCategory(peer())) {
		case 1:
			checkbox().setScaleX(1.3f);
			checkbox().setScaleY(1.3f);
			break;
		case 2:
			checkbox().setScaleX(2f);
			checkbox().setScaleY(2f);
			ViewGroup.MarginLayoutParams layoutParams =
					(ViewGroup.MarginLayoutParams) checkbox().getLayoutParams();
			layoutParams.setMargins(
				(int)Application.convertDpToPixel(10),
				(int)Application.convertDpToPixel(10),
				(int)Application.convertDpToPixel(10),
				(int)Application.convertDpToPixel(10));
			checkbox().setLayoutParams(layoutParams);
			break;
		default:
			checkbox().setScaleX(1f);
			checkbox().setScaleY(1f);
			break;
		}
	}

	// ModelHelpers
	protected void setValueInModel(boolean value, int reason) {
		_setValue(peer(), value, reason);
	}
	protected boolean getValueInModel() {
		return _getValue(peer());
	}
	protected String getTextInModel() {
		return _getText(peer());
	}

	// UpdatePropertyMethods
	protected void NI_updatePropertyFont(ByteBuffer fontData) {
		Font font = Font.fromByteBuffer(fontData);
		label().setTextFont(font);
	}
	protected void NI_updatePropertyTextColor(int textColor) {
		label().setTextColor(textColor);
	}
	protected void NI_updatePropertyWordWrap(boolean wordWrap) {
		configureTextViewWordWrap(label(), wordWrap);
	}

	// Inner Classes
	private class CheckBoxView
		extends LinearLayout
	{
		public CheckBoxView(Context context) {
			super(context);
			{
				SubCheckBox checkbox = new SubCheckBox(context);
				TextViewBase label = new TextViewBase(context);
				// Weight 0 keeps both children at their wrapped size instead of sharing spare
				// width.
				addView(checkbox, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
				addView(label, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
			}
			setVerticalGravity(Gravity.CENTER_VERTICAL);
		}

		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			// Disabling the row also disables the box, which is the view that handles its touches.
			checkbox().setEnabled(enabled);
		}
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Touches anywhere on the row, including the label, are forwarded to the box, so
			// tapping the text toggles it.
			return checkbox().dispatchTouchEvent(event);
		}
	}
	private class SubCheckBox
		extends CheckBox
	{
		private boolean _setFromModel = false;

		public SubCheckBox(Context context) {
			super(context);
			setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (!_setFromModel) {
						// Only changes made outside setCheckedFromModel reach the model, tagged
						// with reason 1.
						setValueInModel(isChecked, 1);
					}
				}
			});
		}

		public void setCheckedFromModel(boolean value) {
			// The flag is set only for the duration of this call, so only this change is treated
			// as coming from the model.
			_setFromModel = true;
			super.setChecked(value);
			_setFromModel = false;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Clears any leftover model flag so a toggle caused by this touch is reported to the
			// model.
			_setFromModel = false;

			if (getInteractionEnabled()) {
				ViewHandlingTouchEvent.TouchEventInfo touchEventInfo = new ViewHandlingTouchEvent.TouchEventInfo(this, event);
				if (isEnabled()) {
					// The event is marked handled only when the box is enabled.
					touchEventInfo.setHandled();
				}
				handleTouchEvent(touchEventInfo, true);
				return super.onTouchEvent(event);
			}
			else {
				// While interaction is disabled the touch is consumed without toggling.
				return true;
			}
		}
	}

	// Native Methods
	private native boolean _getValue(long peer);
	private native void _setValue(long peer, boolean value, int reason);
	private native String _getText(long peer);
	private native int _getIconSizeCategory(long peer);
}
