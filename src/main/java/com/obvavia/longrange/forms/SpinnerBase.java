/*
 * Spinner using the form drop-down style that can switch between a plain look, with no background
 * and zero padding, and its default look. The first spinner constructed records its background
 * drawable and padding in a static field shared by every instance, and turning plain style off
 * restores those saved values.
 */
package com.obvavia.longrange.forms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Spinner;

import com.obvavia.drawing.Padding;
import com.obvavia.longrange.R;

@SuppressLint({ "ViewConstructor", "NewApi" })
public class SpinnerBase extends Spinner {

  public SpinnerBase(Context context, int mode) {
    super(context, null, R.attr.formInputBoxDropDownStyle, mode);

    // Only the first spinner records the defaults; later spinners reuse that same drawable
    // instance when restored.
    if (mDefaultAppearance==null)
      mDefaultAppearance = new DefaultAppearanceInfo(this);
  }

  public SpinnerBase(Context context) {
    super(context, null, R.attr.formInputBoxDropDownStyle);

    if (mDefaultAppearance==null)
      mDefaultAppearance = new DefaultAppearanceInfo(this);
  }

  public void setPlainStyle(boolean plain) {
    // Spinners start non-plain, so setPlainStyle(false) does nothing until plain style has been
    // turned on.
    if (mPlainStyle != plain) {
      mPlainStyle = plain;

      if (mPlainStyle) {
        setBackgroundDrawable(null);
        setPadding(0, 0, 0, 0);
      } else {
        setBackgroundDrawable(mDefaultAppearance.background);
        mDefaultAppearance.padding.applyPaddingToView(this);
      }
    }
  }


  private static class DefaultAppearanceInfo {
    public DefaultAppearanceInfo(SpinnerBase spinner) {
      background = spinner.getBackground();
      padding = Padding.fromView(spinner);
    }

    public Drawable background; // the instance, not copy
    public Padding padding;
  }

  private boolean mPlainStyle;

  private static DefaultAppearanceInfo mDefaultAppearance = null;
}
