/*
 * An editable text field that shows raw input text while it is being edited and formatted display
 * text otherwise, with both texts supplied by its InputController. Focus changes drive the bit set
 * in mFlags. Gaining focus sets the editing bit, re-renders the text and may post a delayed
 * request to show the soft keyboard. Losing focus clears the bit, writes the typed text to the
 * controller's model and re-renders it formatted. setController must be called before any focus,
 * touch or visualise call, because those methods dereference the controller. The IME action, Enter
 * and Tab keys are routed through onEditorAction to the controller, and a tap on the right-hand
 * drawable clears the text.
 */
package com.obvavia.longrange.forms;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obvavia.AppResourceManager;
import com.obvavia.Application;
import com.obvavia.BitUtil;
import com.obvavia.Notification;
import com.obvavia.NotificationArgument;
import com.obvavia.NotificationObserver;
import com.obvavia.drawing.VerticalAlignment;
import com.obvavia.longrange.NVUIFunction;
import com.obvavia.longrange.R;
import com.obvavia.ui.ViewHandlingTouchEvent;

public class InputTextBox extends EditTextBase implements InputControl, OnFocusChangeListener,
android.widget.TextView.OnEditorActionListener {  
  
  /**
   * Supplies the display and input texts, receives edited values and focus changes, and handles
   * search, execute, next-focus and touch callbacks.
   */
  private InputController mController;
  /**
   * Both keyboard flags are recomputed in visualise and are always opposites of each other.
   */
  private boolean mHideSoftkeyboardWhenLoseFocus;
  private boolean mAdjustWindowSizeForSoftkeyboard; 
  private VerticalAlignment mVerticalAlignment = VerticalAlignment.TOP;
  /**
   * Bit set indexed by the BIT_ constants below.
   */
  private int mFlags;
  /**
   * Captured on ACTION_DOWN and read by the ACTION_MOVE and ACTION_UP handling of the same
   * gesture.
   */
  private ViewHandlingTouchEvent.TouchSlopMonitor mTouchSlopMonitor;
  /**
   * Both runnables are created lazily and reused, so the same instance can later be cancelled.
   */
  private Runnable mShowSoftInputRunnable;
  private Runnable mScrollRunnable;
  private final Observer mObserver = new Observer();
  private static final int BIT_EDITING = 0;
  private static final int BIT_SEARCHFEATURE = 1;
  private static final int BIT_DELAYEDSHOWSOFTINPUT = 2;
  /**
   * Width in pixels that onMeasure tries to guarantee when the parent doesn't fix the width.
   */
  private static int MIN_PREFERRED_WIDTH = 100;
  /**
   * Shared empty filter array that setTextInternal installs while it writes text.
   */
  private static InputFilter[] NO_INPUT_FILTERS = new InputFilter[0];
  
	public InputTextBox(Context context) {
    super(context);
    
    // The box is its own focus and editor-action listener; endEditing detaches the focus listener
    // briefly.
    this.setOnFocusChangeListener(this);
    this.setOnEditorActionListener(this);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Cancel any pending show-soft-input request when the app is paused.
    Notification.addObserver("LnsApplicationPaused", mObserver);
  }

  @Override
  protected void onDetachedFromWindow() {
    // Pairs with the registration in onAttachedToWindow, so a detached box no longer receives
    // pause notifications.
    Notification.removeObserver(mObserver);
    super.onDetachedFromWindow();
  }
  
  @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// An exact width from the parent is never overridden.
		if (widthMode == MeasureSpec.EXACTLY) return;
		
		int newWidthMeasureSpec;
		int measuredWidth = getMeasuredWidth();
		if (measuredWidth >= MIN_PREFERRED_WIDTH) return;
		
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Remeasures at exactly 100 when the parent allows it. With AT_MOST 300 and a natural
		// width of 60, the box becomes 100 wide. With AT_MOST 80, 100 < 80 is false, so the width
		// stays 60. With UNSPECIFIED, the width is always raised to 100.
		if (widthMode == MeasureSpec.UNSPECIFIED || MIN_PREFERRED_WIDTH < width) {
			newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(MIN_PREFERRED_WIDTH, MeasureSpec.EXACTLY);
			super.onMeasure(newWidthMeasureSpec, heightMeasureSpec);
		}
	}

  public void setVerticalAlignment(VerticalAlignment verticalAlignment) {
    mVerticalAlignment = verticalAlignment;   
    applyVerticalAlignment(verticalAlignment);
  }
  
  public VerticalAlignment getVerticalAlignment() {
    return mVerticalAlignment;
  }
  
  @Override
  public void setMultiline(boolean value) {
    super.setMultiline(value);
    
    applyVerticalAlignment(mVerticalAlignment);
  }
  
  /**
   * Single-line boxes are always centred vertically; the requested alignment is still kept in
   * mVerticalAlignment, so switching back to multiline restores it.
   */
  private void applyVerticalAlignment(VerticalAlignment verticalAlignment) {
    if (!isMultiline()) verticalAlignment = VerticalAlignment.MIDDLE;
    
    super.setVerticalAlignment(verticalAlignment);
  }
  
  private boolean isEditing() {
    boolean result = BitUtil.isOn(mFlags, BIT_EDITING);
    return result;
  }
  
  /**
   * While the box is being edited and is editable, shows the unformatted model text; in every
   * other case shows the controller's formatted display text.
   */
  private void visualiseValue() {
    if (isEditing() && isEditable()) {
      String text = mController.generateInputTextFromModel();
      setTextInternal(text);
    } else {
      String text = mController.getDisplayTextForCurrentValue();
      setTextInternal(text);
    }    
  }

  public void visualise() {
    visualiseValue();
    visualiseClearButton();
    visualiseImeActionButton();
    
    // Sets the editing bit if the box already has focus, so later focus loss and endEditing treat
    // it as editing.
    if (hasFocus()) mFlags = BitUtil.set(true, mFlags, BIT_EDITING);
    
    mAdjustWindowSizeForSoftkeyboard = NVUIFunction.shouldAdjustWindowSizeForSoftKeyboard();
    mHideSoftkeyboardWhenLoseFocus = !mAdjustWindowSizeForSoftkeyboard;
  }
  
  public void onFocusChange(View v, boolean hasFocus) {
    // Focus changes are ignored entirely, including the controller notification, until the
    // controller reports it is ready.
    if (!mController.isReadyForUserInteraction()) return;
    
    if (hasFocus) {
      if (isEditable()) {
        mFlags = BitUtil.set(true, mFlags, BIT_EDITING);
        visualise(); // remove formatting such as thousand separator, comma, ...
        
        InputController.KeyboardShowMode keyboardShowMode = mController.getKeyboardShowMode();
        // In HIDDEN and ON_REQUEST modes the keyboard is not requested here; the empty branch
        // leaves it as it is.
        if (keyboardShowMode == InputController.KeyboardShowMode.KeyboardShowMode_HIDDEN 
            || keyboardShowMode == InputController.KeyboardShowMode.KeyboardShowMode_ON_REQUEST) {
          
        } else {          
          postShowSoftInput();
        }
      }
    } else {
      if (isEditing()) {
        mFlags = BitUtil.set(false, mFlags, BIT_EDITING);
        // The typed text must be read before visualise overwrites it with the formatted display
        // text.
        String text = this.getText().toString();
        mController.setValueAsTextInModel(text);
        visualise(); // add formatting such as thousand separator, comma, ...
        
        if (mHideSoftkeyboardWhenLoseFocus) {
          cancelShowShoftInputRequest();
        }
      }
      
      if (mAdjustWindowSizeForSoftkeyboard) {
        // Drops the scroll that onTouchEvent posted on the last tap.
        Application.cancelRunOnMainThread(mScrollRunnable);
      }
    }
    
    // Reached on every focus change once the controller is ready, including for non-editable
    // boxes.
    mController.onFocusChanged(hasFocus);
  }
  
  private void postShowSoftInput() {      
    // The pending bit stops a second post while one is queued; the runnable clears the bit when it
    // runs, 500 ms later.
    if (!BitUtil.isOn(mFlags, BIT_DELAYEDSHOWSOFTINPUT)) {
      mFlags = BitUtil.set(true, mFlags, BIT_DELAYEDSHOWSOFTINPUT);

      if (mShowSoftInputRunnable == null) {
        mShowSoftInputRunnable = new Runnable() {
          public void run() {
            mFlags = BitUtil.set(false, mFlags, BIT_DELAYEDSHOWSOFTINPUT);

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(InputTextBox.this, InputMethodManager.SHOW_FORCED);
            
            if (mAdjustWindowSizeForSoftkeyboard) {
              final Window window = Application.getMainActivity().getWindow();
              // With adjust-resize enabled, the main window is switched to resize around the
              // keyboard once it is shown.
              window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
          };
        };
      }

      Application.runOnMainThreadWithDelay(mShowSoftInputRunnable, 500L);
    }
  }
  
  private void cancelShowShoftInputRequest() {
    // A queued show request is cancelled only if one is pending, but the keyboard is hidden in
    // every case.
    if (BitUtil.isOn(mFlags, BIT_DELAYEDSHOWSOFTINPUT)) {
      mFlags = BitUtil.set(false, mFlags, BIT_DELAYEDSHOWSOFTINPUT);
      Application.cancelRunOnMainThread(mShowSoftInputRunnable);
    }
    
    InputMethodManager imm = (InputMethodManager) Application.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(getWindowToken(), 0);
  }  
  
  public void setController(InputController controller) {
    mController = controller;
  }
  
  /*
   * Sets the text with the input filters temporarily removed, so that they
   * don't reject or alter the text being set.
   */  
  private void setTextInternal(String text) {
    // Filters are saved and restored around setText, so controller-supplied text bypasses them.
    InputFilter[] filters = getFilters();
    super.setFilters(NO_INPUT_FILTERS);
    setText(text);
    super.setFilters(filters);
  }
  
  public String endEditing() {
    String text = null;
    // Returns null when the box is not being edited. Otherwise it returns the typed text without
    // writing it to the model.
    if (isEditing()) {
      mFlags = BitUtil.set(false, mFlags, BIT_EDITING);
      text = this.getText().toString();
      
      // The listener is removed so clearFocus doesn't run onFocusChange, which would store the
      // text and re-render; the controller is notified directly below instead.
      setOnFocusChangeListener(null);
      clearFocus();            
      setOnFocusChangeListener(this);
      
      cancelShowShoftInputRequest();
      
      mController.onFocusChanged(false);
    }
    return text;
  }

  public boolean hasTextSelection() {
    int start = this.getSelectionStart();
    int end = this.getSelectionEnd();
    // An empty selection, where start equals end, counts as no selection.
    boolean result = start != end;
    return result;
  }
  
  public void setTextInputFilters(InputFilter[] filters) {
    super.setFilters(filters);
  }
  
  public void setFeatures(long[] features) {   
    boolean setSearchFeatureFlag = false;
    
    // Zero entries are skipped. The search bit ends up set if any entry is a search feature and is
    // cleared otherwise, including for an empty array.
    for(long feature : features) {
      if (feature != 0L) {
        if (NVSearchFeature.isInstance(feature)) setSearchFeatureFlag = true;
      }
    }
    
    mFlags = BitUtil.set(setSearchFeatureFlag, mFlags, BIT_SEARCHFEATURE);
    visualiseSearchFeature();
  }
  
  private void visualiseSearchFeature() {
    if (BitUtil.isOn(mFlags, BIT_SEARCHFEATURE)) {
      setDrawableLeft(R.drawable.search);            
    } else {
      setDrawableLeft(null);
    }
  }
  
  private void visualiseImeActionButton() {
    // Order of precedence: search, then GO when an execute listener exists, then NEXT for
    // single-line boxes. A multiline box without either keeps its current IME options.
    if (BitUtil.isOn(mFlags, BIT_SEARCHFEATURE)) {
      setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    } else if (mController.hasExecuteKeyListener()) {
      setImeOptions(EditorInfo.IME_ACTION_GO);
    } else if (!isMultiline()){      
      // The default behaviour of the return key is to insert a new line character (\n)
      // For a single line TextBox the return key moves focus to the next input control instead
      setImeOptions(EditorInfo.IME_ACTION_NEXT);       
    }
    
    // A new key listener replaces the previous one on every visualise call.
    this.setOnKeyListener(new OnKeyListener() {
      
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        int intKeyCode = event.getKeyCode();
        boolean done = true;
        
        // Enter is always consumed, on both down and up. Its down event dispatches the current IME
        // option, so a multiline box doesn't get a newline from this key.
        if (intKeyCode == KeyEvent.KEYCODE_ENTER) {
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            onEditorAction((TextView) v, getImeOptions(), null);
          }
        }
        else if (intKeyCode == KeyEvent.KEYCODE_TAB) {
          // Tab is always consumed, but it moves focus only for single-line boxes.
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!isMultiline()) onEditorAction((TextView) v, EditorInfo.IME_ACTION_NEXT, null);
          }
        }
        else {
          done = false;
        }
        
        return done;
      }
    });
  }
  
  /**
   * Sets the drawable located at the left of the text
   */
  private void setDrawableLeft(Drawable left) {
    Drawable[] drawables = getCompoundDrawables();

    // Drawables are compared by reference, and the compound drawables are reset only when the left
    // one actually changes; the other three are kept.
    if (drawables[0] != left) {
      setCompoundDrawablesWithIntrinsicBounds(left, drawables[1], drawables[2], drawables[3]);
    }
  }

  /**
   * Sets the drawable located at the left of the text
   */
  private void setDrawableLeft(int drawableResId) {
    setDrawableLeft(AppResourceManager.getDrawable(drawableResId));
  }
  
  /**
   * Sets the extra drawable located at the right of the text
   */
  private void setDrawableRight(Drawable drawable) {
    Drawable[] drawables = getCompoundDrawables();

    if (drawables[2] != drawable) {
      setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawable, drawables[3]);
    }
  }

  /**
   * Sets the extra drawable located at the right of the text
   */
  private void setDrawableRight(int drawableResId) {
    setDrawableRight(AppResourceManager.getDrawable(drawableResId));
  }
  
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    boolean result = true;
    // Unrecognised action ids return false so the framework applies its default handling.
    switch(actionId) {  
    case EditorInfo.IME_ACTION_SEARCH:
      mController.invokeOnSearchListener();
      break;
    case EditorInfo.IME_ACTION_GO:
      mController.invokeOnExecuteKeyListener();
      break;
    case EditorInfo.IME_ACTION_NEXT:
      mController.moveFocusToNextElement();
      break;
    default:
      result = false;
    }
    
    return result;
  }
  
  private void visualiseClearButton() {
    // The clear button is shown while editing when the controller asks for it or the search feature is on
    boolean show = (mController.shouldShowClearButton() || BitUtil.isOn(mFlags, BIT_SEARCHFEATURE)) && isEditing();
    
    if (show) {
      setDrawableRight(R.drawable.small_cross);
    } else {
      setDrawableRight(null);
    }
  }
  
  private void onClearButtonClick() {
    this.setText(""); 
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean handled = false;
    
    // When interaction is disabled, every event is consumed without reaching the field or the
    // controller.
    if (!mController.isInteractionEnabled()) return true;
    
    ViewHandlingTouchEvent.TouchEventInfo info = new ViewHandlingTouchEvent.TouchEventInfo(this, event);
    
    if (this.isEnabled()) {      
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        mTouchSlopMonitor = info.getTouchSlopMonitorIfActionDown();
        handled = super.onTouchEvent(event); 
      } else if (event.getAction() == MotionEvent.ACTION_UP) {
        if (mController.isInputClick(info, mTouchSlopMonitor)) {
          Drawable clearButtonDrawable = getCompoundDrawables()[2];
          if (clearButtonDrawable != null) {
            // The clear-button hit area is the right drawable's width plus the right padding, at
            // full height. For example, with a width of 300, a drawable of 24 and padding of 8,
            // taps at x from 268 up to 300 clear the text.
            int clearButtonWidth = clearButtonDrawable.getIntrinsicWidth() + this.getPaddingRight();
            int clearButtonHeight = this.getHeight();

            int clearButtonOffsetX = this.getWidth() - clearButtonWidth;
            int clearButtonOffsetY = 0;

            Rect clearButtonBound = new Rect(clearButtonOffsetX, clearButtonOffsetY, 
                                             clearButtonOffsetX + clearButtonWidth,
                                             clearButtonOffsetY + clearButtonHeight);
            Point clickedPoint = new Point((int) event.getX(), (int) event.getY());

            handled = clearButtonBound.contains(clickedPoint.x, clickedPoint.y);
            if (handled) onClearButtonClick();
          }

          // In ON_REQUEST mode, a tap on an unfocused box only takes focus and is not passed to
          // the base class.
          if (!handled && !hasFocus() && mController.getKeyboardShowMode() == InputController.KeyboardShowMode.KeyboardShowMode_ON_REQUEST) {
            requestFocus();
            handled = true;
          }

          if (!handled) handled = super.onTouchEvent(event);
          
          // Schedules a scroll to this element 500 ms after the tap, the same delay used for
          // showing the keyboard.
          if (mAdjustWindowSizeForSoftkeyboard) {
            if (mScrollRunnable == null) {
              mScrollRunnable = new Runnable() {

                public void run() {
                  mController.scrollToCurrentElement();
                }
              };  
            }
            Application.runOnMainThreadWithDelay(mScrollRunnable, 500L);
          }
        }
      } else if (event.getAction() == MotionEvent.ACTION_MOVE) {        
        boolean inTouchSlop = mTouchSlopMonitor.isInTouchSlop(info);
        // Moves that stay within touch slop are reported as handled.
        if (inTouchSlop) handled = true;
      }
            
      // The system implementation always return true even if the event is not handled
      // We need to do this for the long press event
      if (handled) info.setHandled();
    }
    
    // The controller sees every event when interaction is enabled, even when the view is disabled
    // or the event is unhandled.
    mController.handleTouchEvent(info, true);    
    return handled;
  } 
  
  /**
   * Intentionally empty; this control has no option list.
   */
  public void setListAdapter(ArrayAdapter<InputController.OptionItem> listAdapter) {}
  
  private class Observer implements NotificationObserver {

    public void notify(String notificationName, NotificationArgument arg) {
      // An app pause cancels any queued keyboard show and hides the keyboard.
      if (notificationName.equals("LnsApplicationPaused")) {
        cancelShowShoftInputRequest();
      }
    }
  }  
}
