/*
 * Callback contract an input view uses to reach its form element. The view reports focus and touch
 * events, moves values between the model and display text, and asks about selection, keyboard mode
 * and whether interaction is allowed. OptionItem carries one choice of a list, and
 * KeyboardShowMode maps an int setting to an enum. Here the spinner writes values with
 * setValueAsTextInModel, and the label reads getDisplayTextForCurrentValue.
 */
package com.obvavia.longrange.forms;

import com.obvavia.ui.ViewHandlingTouchEvent;

public interface InputController {

    /**
     * One selectable choice: the text returned by toString is what gets shown, and the value is
     * what gets written to the model. A tag holding Boolean.TRUE is read by the spinner and the
     * list adapter as a hint item, which is hidden in the drop-down and never applied to the
     * model.
     */
    class OptionItem {

        private final String mText;
        private final String mValue;
        private final boolean mNotInItemList;

        /**
         * Items built this way count as part of the regular list.
         */
        public OptionItem(String text, String value) {
            this(text, value, false);
        }

        public OptionItem(String text, String value, boolean notInItemList) {
            mText = text;
            mValue = value;
            mNotInItemList = notInItemList;
        }

        @Override
        public String toString() {
            return mText;
        }

        public String getValue() {
            return mValue;
        }

        public boolean isNotInItemList() {
            return mNotInItemList;
        }

        private Object mTag;
        
        public void setTag(Object value) {
            mTag = value;
        }
        
        public Object getTag() {
            return mTag;
        }
        
    }

    void onFocusChanged(boolean focused);
    String generateInputTextFromModel();
    String getDisplayTextForCurrentValue();
    void applyInputTextToModel(String text);
    void setValueAsTextInModel(String value);
    void handleTouchEvent(ViewHandlingTouchEvent.TouchEventInfo touchEvent, boolean handled);
    KeyboardShowMode getKeyboardShowMode();
    boolean isReadyForUserInteraction();
    int getSelectedOptionItemIndex();
    void invokeOnSearchListener();
    boolean isInputClick(ViewHandlingTouchEvent.TouchEventInfo info, ViewHandlingTouchEvent.TouchSlopMonitor monitor);
    boolean isInteractionEnabled();

    /**
     * Keeps the current input element visible.
     */
    void scrollToCurrentElement();

    /**
     * Moves focus to the input box that corresponds to the next element in the form.
     */
    void moveFocusToNextElement();

    /**
     * Gets whether an execute key listener is set.
     */
    boolean hasExecuteKeyListener();

    /**
     * Invokes the execute key listener.
     */
    void invokeOnExecuteKeyListener();

    /**
     * Gets whether the clear button should be shown.
     */
    boolean shouldShowClearButton();

    enum KeyboardShowMode {

        KeyboardShowMode_DEFAULT,
        KeyboardShowMode_ON_REQUEST,
        KeyboardShowMode_HIDDEN;

        /**
         * Maps 1 to ON_REQUEST and 2 to HIDDEN, and every other value, such as 0, 3 or -1, falls
         * back to DEFAULT.
         */
        public static KeyboardShowMode fromInt(int keyboardShowMode) {
            KeyboardShowMode result = KeyboardShowMode_DEFAULT;
            if (keyboardShowMode == 1) {
                result = KeyboardShowMode_ON_REQUEST;
            } else if (keyboardShowMode == 2) {
                result = KeyboardShowMode_HIDDEN;
            }
            return result;
        }
    }

}
