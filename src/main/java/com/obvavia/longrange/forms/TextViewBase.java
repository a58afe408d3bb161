/*
 * Label-styled TextView whose setters fall back to a default appearance saved in a static field.
 * The first instance built with the one-argument constructor records the default color, pixel size
 * and typeface. setTextFont(null) and an undefined color restore those defaults, and each
 * alignment setter replaces one axis of the gravity while keeping the other.
 */
package com.obvavia.longrange.forms;

import android.content.Context;
import android.graphics.Typeface;
import android.text.method.SingleLineTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.obvavia.drawing.ColorUtil;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.drawing.VerticalAlignment;
import com.obvavia.longrange.Font;
import com.obvavia.longrange.R;

public class TextViewBase extends TextView {
  
  public TextViewBase(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
  
  /**
   * Applies the label style and the default font and records the default appearance; the
   * three-argument one applies only the style it is given.
   */
  public TextViewBase(Context context) {
    super(context, null, R.attr.formLabelStyle);
    Font.changeViewFontToDefault(this);

    if (mDefaultAppearance==null)
      mDefaultAppearance = new DefaultAppearanceInfo(this);
  }

  public void setTextFont(Font font) {
    // A null font restores the saved size in pixels and the saved typeface.
    if (font!=null) {
      font.applyTo(this);
    } else {
      //  restore the default one
      setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultAppearance.textSize);
      setTypeface(mDefaultAppearance.typeface);
    }
  }

  public void setHorizontalAlignment(HorizontalAlignment alignment) {
    // The vertical part is read back from the current gravity so that only the horizontal part
    // changes.
    VerticalAlignment vertical = VerticalAlignment.fromGravity(getGravity());
    setGravity(HorizontalAlignment.toGravity(alignment) | VerticalAlignment.toGravity(vertical));
  }

  public void setVerticalAlignment(VerticalAlignment alignment) {
    HorizontalAlignment horizontal = HorizontalAlignment.fromGravity(getGravity());
    setGravity(HorizontalAlignment.toGravity(horizontal) | VerticalAlignment.toGravity(alignment));
  }

  @Override
  public void setTextColor(int color) {
    // ColorUtil.isUndefined decides when the saved default color replaces the given one.
    super.setTextColor(ColorUtil.isUndefined(color) ? mDefaultAppearance.textColor : color);
  }

  public void setMultiline(boolean multiline) {
    // Multi-line clears the transformation method; single-line uses the shared single-line
    // instance.
    setTransformationMethod(multiline ? null : SingleLineTransformationMethod.getInstance());
    setSingleLine(!multiline);
  }

  private static class DefaultAppearanceInfo {
    public DefaultAppearanceInfo(TextViewBase textView) {
      // Only the list's default color is kept, so colors for other states are not restored.
      textColor = textView.getTextColors().getDefaultColor();
      textSize = textView.getTextSize();
      typeface = textView.getTypeface();
    }

    public int textColor;
    public float textSize;
    public Typeface typeface;
  }
  private static DefaultAppearanceInfo mDefaultAppearance = null;

}
