/*
 * A form input element that keeps an Android control in step with a model object held on the
 * native side, reached through the native methods that take peer(). The NI_updateProperty
 * callbacks store properties as fields and flag bits. Each visualise() pass then picks the control
 * kind (text box, spinner or label), recreates it if the kind changed, and pushes options,
 * styling, features, value and picker state to it, in that order. Typed edits pass through
 * InternalListener's input filter, which asks the model whether to accept them and starts a
 * delayed autocomplete lookup. That lookup runs on a Timer thread and posts its result back to the
 * main thread. Date/time pickers and dropdowns open on focus, on a click, or when the model's
 * picker-open state is set.
 */
package com.obvavia.longrange.forms;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.obvavia.Application;
import com.obvavia.FocusManager;
import com.obvavia.IntEnumUtil;
import com.obvavia.Log;
import com.obvavia.StringUtil;
import com.obvavia.drawing.ColorUtil;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.drawing.Rectangle;
import com.obvavia.drawing.VerticalAlignment;
import com.obvavia.longrange.ApplicationSettings;
import com.obvavia.longrange.Font;
import com.obvavia.longrange.R;
import com.obvavia.ui.DateTimePickerDialog;
import com.obvavia.ui.DateTimePickerDialogMode;
import com.obvavia.ui.DialogInterface;
import com.obvavia.ui.UIUtil;
import com.obvavia.ui.ViewHandlingTouchEvent;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;

public class LRInputBox extends LRElement implements InputController {

	/**
	 * Bit indices for setFlag/isFlagOn, each distinct; BIT_MULTILINE is written by both the
	 * multiline and the word-wrap setters.
	 */
	private static final int BIT_EDITABLE = 1;
	private static final int BIT_PLAINSTYLE = 3;
	private static final int BIT_MULTILINE = 0;
	private static final int BIT_SECURETEXT = 2;
	private static final int BIT_DISABLED = 4;
	private static final int BIT_ONEXECUTEKEY = 6;
	private static final int BIT_SHOWCLEARBUTTON = 5;

	/**
	 * Set by onFeatureListChanged and cleared in visualiseFeatures, so the feature list is pushed
	 * to the control once per change rather than on every pass.
	 */
	private static final int BIT_FEATURE_LIST_MODIFIED = 7;

	// 0 = text, 1 = dropdown, 2 = date
	private int mInputBoxType = InputBoxType.TEXT;
	/**
	 * The dialog currently shown, or null; dismissDialog and InternalListener.onDismiss reset it,
	 * and onDismiss compares against it to ignore stale dialogs.
	 */
	private DialogInterface mDialog = null;
	private int mDataType = InputDataType.UNSPECIFIED;
	private HorizontalAlignment mHorizontalAlignment = HorizontalAlignment.LEFT;
	private VerticalAlignment mVerticalAlignment = VerticalAlignment.TOP;
	private int mTextColor = ColorUtil.UNDEFINED;
	private String mPlaceholderText = "";
	/**
	 * A value of 0 or less means no length limit in the input filter.
	 */
	private int mMaxLength;
	private Font mTextFont;

	private Font mItemFont;
	private int mItemColor = ColorUtil.UNDEFINED;

	/**
	 * Parallel lists: index i of the text list is shown to the user, and index i of the value list
	 * is written to the model when that row is tapped.
	 */
	private ArrayList<Spanned> mAutoCompleteTextList;
	private ArrayList<String> mAutoCompleteValueList;

	private RelativeLayout mAutoCompleteView;
	private ArrayAdapter<Spanned> mListViewAdapter;
	private AutoCompleteDataLoadingTask mAutoCompleteListDataLoadingTask;
	private ViewHandlingTouchEvent.TouchSlopMonitor mTouchSlopMonitor;
	private InputBoxListAdapter mDropdownAdapter;
	/**
	 * Created lazily the first time a text box control is built, holding the single
	 * InternalListener; until then visualiseBasicProps passes null.
	 */
	private InputFilter[] mTextFilter;
	/**
	 * Empty filter array installed by dispose() in place of mTextFilter.
	 */
	private static final InputFilter[] mNoInputFilter = {};

	private final InternalListener mInternalListener = new InternalListener();

	/**
	 * New boxes start editable until the model sends NI_updatePropertyEditable.
	 */
	public LRInputBox() {
		setFlag(true, BIT_EDITABLE);
	}

	private boolean shouldReplaceCharacters(CharSequence text, int start,
			int replaceLength, CharSequence newCharacters) {

		// Lets the model decide whether a typed replacement is accepted; called only from
		// InternalListener.filter.
		return _shouldReplaceCharacters(peer(), text, start, replaceLength,
				newCharacters);
	}

	private boolean isMultiline() {
		return isFlagOn(BIT_MULTILINE);
	}

	private boolean isEditable() {
		return isFlagOn(BIT_EDITABLE);
	}

	private boolean isPlainStyle() {
		return isFlagOn(BIT_PLAINSTYLE);
	}

	@Override
	public boolean isReadyForUserInteraction() {
		return super.isReadyForUserInteraction();
	}

	@Override
	public boolean shouldShowClearButton() {
		return isFlagOn(BIT_SHOWCLEARBUTTON);
	}

	@Override
	public boolean hasExecuteKeyListener() {
		return isFlagOn(BIT_ONEXECUTEKEY);
	}

	@Override
	public void moveFocusToNextElement() {
		FocusManager.moveFocusToNextElement(this);
	}

	@Override
	public boolean isInteractionEnabled() {
		return getInteractionEnabled();
	}

	@Override
	public KeyboardShowMode getKeyboardShowMode() {
		return KeyboardShowMode.fromInt(_getKeyboardShowMode(peer()));
	}

	private boolean isSecureTextEntry() {
		return isFlagOn(BIT_SECURETEXT);
	}

	private boolean isDisabled() {
		return isFlagOn(BIT_DISABLED);
	}

	@Override
	public void requestFocus(LRElement currentFocusedElement) {
		// The inner view is made focusable here, because focus can arrive through the focus
		// manager rather than a touch.
		View view = this.getInnerView();
		if (view != null) {
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
			view.requestFocus();
		}

		// The picker or dropdown opens only when focus moves in from another element, so a repeat
		// request on the same element does not reopen it.
		boolean fFromOtherElementToInputBox = (currentFocusedElement != this);
		if (fFromOtherElementToInputBox) {
			if (mInputBoxType == InputBoxType.DATETIME) {
				presentDatePicker();
			} else if (mInputBoxType == InputBoxType.DROPDOWN) {
				presentDropdown();
			}
		}
	}

	@Override
	protected boolean hasFocus() {
		View view = this.getInnerView();
		if (view != null) {
			return view.hasFocus();
		}

		return false;
	}

	@Override
	public boolean isInNextFocusSequence() {
		// Returns true only when the box is enabled, has a tab stop and, for a TEXT box, is
		// editable; non-editable dropdown and date boxes stay in the sequence.
		if (this.isDisabled()) {
			return false;
		}

		if (mInputBoxType == InputBoxType.TEXT) {
			if (!this.isEditable()) {
				return false;
			}
		}

		if (!this.getPropertyTabStop()) {
			return false;
		}

		return true;
	}

	private void visualiseListItems() {
		// Rebuilds the dropdown adapter from the model's option items on every pass, copying
		// colours and fonts first. With zero items the adapter reference is dropped, so
		// visualiseBasicProps hands the control a null adapter.
		int count = _getOptionItemCount(peer());
		if (count > 0) {
			ensureDropdownAdapterCreated();
			mDropdownAdapter.clear();
			mDropdownAdapter.setTextColor(mTextColor);
			mDropdownAdapter.setItemColor(mItemColor);
			mDropdownAdapter.setTextFont(mTextFont);
			mDropdownAdapter.setItemFont(mItemFont);
			for (int i = 0; i < count; i++) {
				InputController.OptionItem optionItem = new OptionItem(
						_getOptionItemText(peer(), i),
						_getOptionItemValue(peer(), i));
				mDropdownAdapter.add(optionItem);
			}
		} else {
			if (mDropdownAdapter != null)
				mDropdownAdapter = null;
		}
	}

	private void visualiseBasicProps() {

		InputControl control = this.control();
		boolean plainStyle = this.isPlainStyle();
		if (control != null) {
			// The filters and adapter are reapplied on every pass because visualiseInputBoxType
			// may have just swapped in a fresh control.
			control.setTextInputFilters(mTextFilter);
			control.setListAdapter(mDropdownAdapter);
			control.setHorizontalAlignment(mHorizontalAlignment);
			control.setVerticalAlignment(mVerticalAlignment);
			control.setPlainStyle(plainStyle);
			control.setTextColor(_getTextColor(peer()));
			// The hint is set only when the model asks for the placeholder.
			if (_shouldShowPlaceholder(peer()))
				control.setHint(mPlaceholderText);
			control.setMultiline(this.isMultiline());
			control.setSecureTextEntry(this.isSecureTextEntry());
			control.setTextFont(mTextFont);

			boolean editable = isEditable();
			// Reads as (EditText and not TEXT) ? false : editable, so an EditText showing a date
			// or dropdown value never takes typed input, whatever the editable flag says.
			control.setEditable((control instanceof EditText)
					&& (mInputBoxType != InputBoxType.TEXT) ? false
							: editable);

			int dataType;
			// Maps the model data type to an Android input type: NUMBER allows sign and decimal
			// point, WHOLENUMBER only a sign, and anything else becomes text, with autocorrect if
			// the model enables it.
			switch (mDataType) {
			case InputDataType.NUMBER:
				dataType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
						| InputType.TYPE_NUMBER_FLAG_DECIMAL;
				break;
			case InputDataType.PHONE_NUMBER:
				dataType = InputType.TYPE_CLASS_PHONE;
				break;
			case InputDataType.EMAIL:
				dataType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
				break;
			case InputDataType.WHOLENUMBER:
				dataType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
				break;
			default:
				dataType = _getAutoCorrect(peer())
						? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
						: InputType.TYPE_CLASS_TEXT;
				break;
			}

			// Keep the keyboard down when it should stay hidden
			InputController.KeyboardShowMode keyboardShowMode = getKeyboardShowMode();
			if (keyboardShowMode == KeyboardShowMode.KeyboardShowMode_HIDDEN) {
				// TYPE_NULL overrides whatever the data type chose, so no soft keyboard is
				// offered.
				dataType = InputType.TYPE_NULL;
			}

			control.setInputType(dataType);
		}
	}

	@Override
	protected void onFeatureListChanged() {
		super.onFeatureListChanged();
		setFlag(true, BIT_FEATURE_LIST_MODIFIED);
	}

	@Override
	protected boolean shouldHandleOnClick() {
		// Defers to the base class only while disabled; while enabled it reports false and leaves
		// clicks to the inner control.
		if (this.isDisabled()) {
			return super.shouldHandleOnClick();
		}
		return false;
	}

	@Override
	protected boolean shouldHandleOnTouch() {
		// Same rule as shouldHandleOnClick, applied to touches.
		if (this.isDisabled()) {
			return super.shouldHandleOnTouch();
		}
		return false;
	}

	@Override
	public void handleTouchEvent(ViewHandlingTouchEvent.TouchEventInfo touchInfo, boolean trickledDown) {

		// The slop monitor from ACTION_DOWN is kept so the later ACTION_UP can be judged as a
		// click rather than a drag.
		if (touchInfo.isActionDown()) {
			mTouchSlopMonitor = touchInfo.getTouchSlopMonitorIfActionDown();
		} else if (touchInfo.isActionUp()) {
			if (this.isClick(touchInfo, mTouchSlopMonitor)) {
				// Only DATETIME boxes consume the click here; every other touch falls through to
				// the base handler.
				if (mInputBoxType == InputBoxType.DATETIME) {
					presentDatePicker();

					touchInfo.setHandled();
				}
			}
		}

		if (!touchInfo.isHandled()) {
			super.handleTouchEvent(touchInfo, trickledDown);
		}
	}

	@Override
	public boolean isInputClick(ViewHandlingTouchEvent.TouchEventInfo touchInfo,
			ViewHandlingTouchEvent.TouchSlopMonitor touchSlopMonitor) {
		return this.isClick(touchInfo, touchSlopMonitor);
	}

	@Override
	public void setValueAsTextInModel(String newValue) {
		// Writes are skipped when the control is an EditText and the box is not TEXT. Otherwise
		// they also require the box to be ready, editable and enabled.
		boolean shouldReplaceCharacter = !(control() instanceof EditText);
		if (shouldReplaceCharacter
				|| mInputBoxType == InputBoxType.TEXT) {
			if (isReadyForUserInteraction() && isEditable() && !isDisabled()) {
				_setValueAsText(peer(), newValue);
			}
		}
	}

	@Override
	public void onFocusChanged(boolean hasFocus) {
		// Losing focus closes any picker dialog and the autocomplete list together.
		if (!hasFocus) {
			dismissDialog();
			dismissAutocompleteList();
		}
	}

	@Override
	public void scrollToCurrentElement() {
		if (mInputBoxType == InputBoxType.TEXT) {
			FocusManager.scrollToElement(this);
		}
	}

	@Override
	public int getSelectedOptionItemIndex() {
		// A negative index from the model means the current value is not among the options. In
		// that case a pseudo-item is put at position 0 and selected. Example: adapter [A, B],
		// index -1, placeholder "Choose" gives [Choose, A, B] and returns 0.
		int selectedIndex = _getSelectedOptionItemIndex(peer());

		boolean fInvalidIndex = (selectedIndex < 0);

		// Perhaps add a pseudo-item holding the placeholder text for a value
		// that is not in the list.
		if (mDropdownAdapter != null) {
			if (fInvalidIndex) {
				// Nothing is added to an empty list or one that already starts
				// with the pseudo-item.
				Boolean pseudoItem = true;

				if (mDropdownAdapter.getCount() > 0) {
					OptionItem firstItem = mDropdownAdapter.getItem(0);
					pseudoItem = firstItem.isNotInItemList();
				}

				// The tag records whether the placeholder was non-blank; a blank placeholder still
				// inserts an item with empty text.
				if (!pseudoItem) {
					String placeholderText = "";
					if (!StringUtil.isNullOrEmpty(mPlaceholderText, true)) {
						placeholderText = mPlaceholderText;
						pseudoItem = true;
					}

					OptionItem pseudoOptionItem = new OptionItem(
							placeholderText, placeholderText, true);
					pseudoOptionItem.setTag(pseudoItem);

					mDropdownAdapter.insert(pseudoOptionItem, 0);
				}

				selectedIndex = 0; // Select the pseudo-item
			} else {
				// Once the model reports a valid index again, a leading pseudo-item is removed so
				// adapter positions match the model's options.
				OptionItem firstItem = mDropdownAdapter.getItem(0);
				if (firstItem.isNotInItemList())
					mDropdownAdapter.remove(firstItem);
			}
		}

		return selectedIndex;
	}

	@Override
	public String getDisplayTextForCurrentValue() {
		String text = "";
		// A zero peer yields an empty string rather than a native call.
		if (this.peer() != 0)
			text = _getDisplayTextForCurrentValue(peer());
		return text;
	}

	@TargetApi(11)
	private void visualiseInputBoxType() {

		final int typeNone = -1;
		final int typeText = 0;
		final int typeDropdown = 1;
		final int typeLabel = 2;

		int currentType = typeNone;
		int requiredType = typeNone; // Initialised to None. It will be updated
										// to be one of the *other* types below.

		boolean disabled = this.isDisabled();

		InputControl control = this.control();
		if (control instanceof InputTextBox)
			currentType = typeText;
		else if (control instanceof InputSpinner)
			currentType = typeDropdown;
		else if (control instanceof InputLabel)
			currentType = typeLabel;

		switch (mInputBoxType) {
		case InputBoxType.TEXT:
			if (disabled) {
				requiredType = typeLabel;
			} else {
				requiredType = typeText;
			}
			break;
		case InputBoxType.DATETIME:
			if (disabled) {
				requiredType = typeLabel;
			} else {
				requiredType = typeText;
			}
			break;
		case InputBoxType.DROPDOWN:
			if (disabled) {
				requiredType = typeLabel;
			} else {
				boolean selectable = isEditable();
				if (selectable) {
					int optionItemCount = _getOptionItemCount(peer());
					if (optionItemCount > 0) {
						requiredType = typeDropdown;
					} else {
						boolean hasPlaceholderText = !StringUtil
								.isNullOrEmpty(mPlaceholderText, true);
						if (hasPlaceholderText) {
							requiredType = typeLabel;
						} else {
							requiredType = typeText;
						}
					}
				} else {
					requiredType = typeText;
				}
			}
			break;
		default:
			Assert.fail();
			break;
		}

		boolean recreationNeeded = (currentType != requiredType);
		if (recreationNeeded) {
			InputControl newInputControl = null;
			switch (requiredType) {
			case typeText:
				newInputControl = new InputTextBox(getContext());
				if (null == mTextFilter) {
					mTextFilter = new InputFilter[] { mInternalListener };
				}
				break;
			case typeDropdown:
				/** Honour ApplicationSettings. */
				boolean useDialogMode = ApplicationSettings.shouldUseDialogModeDropDown();
				// The Spinner constructor that takes a mode exists only from API 11, so older
				// systems get the default-mode spinner.
				if (Application.getOSVersion() >= 11)
					newInputControl = new InputSpinner(getContext(), useDialogMode ? Spinner.MODE_DIALOG : Spinner.MODE_DROPDOWN);
				else
					newInputControl = new InputSpinner(getContext());
				ensureDropdownAdapterCreated();	
				break;
			case typeLabel:
				newInputControl = new InputLabel(getContext());
				break;
			default:
				Assert.fail();
				break;
			}

			// The new view must be installed before the controller is attached, since control()
			// reads the inner view.
			this.setInnerView((View) newInputControl);
			newInputControl.setController(this);
		}
	}

	@Override
	protected void setPropertyDisabled(boolean disabled) {
		super.setPropertyDisabled(disabled);
		// Mirrors the base class's disabled state into a local bit so visualise steps can read it
		// cheaply.
		setFlag(disabled, BIT_DISABLED);
	}

	@Override
	public void invokeOnSearchListener() {
		if (isReadyForUserInteraction()) {
			_invokeOnSearchListener(peer());
		}
	}

	@Override
	public void invokeOnExecuteKeyListener() {
		if (isReadyForUserInteraction()) {
			_invokeOnExecuteKeyListener(peer());
		}
	}

	private void ensureDropdownAdapterCreated() {
		// Created once and reused across passes until visualiseListItems drops it for an empty
		// option list.
		if (null == mDropdownAdapter) {
			mDropdownAdapter = new InputBoxListAdapter(getContext(),
					R.layout.form_dropdown_item);

		}
	}

	private void visualiseValue() {
		// Relies on visualiseInputBoxType having already installed a control.
		InputControl control = this.control();
		control.visualise();
	}

	private void visualisePickerState() {
		// The model's picker-open flag drives the UI: false closes a presented date picker, true
		// opens the picker for the box type. Repeated passes with the flag still true do not stack
		// date pickers, because presentDatePicker checks for one already shown.
		boolean open = _getPickerOpen(peer());

		// If the picker no longer should be presented, dismiss the picker.
		if (!open) {
			if (isDatePickerPresented()) {
				dismissDialog();
			}
		}

		if (open) {
			if (mInputBoxType == InputBoxType.DATETIME) {
				presentDatePicker();
			} else if (mInputBoxType == InputBoxType.DROPDOWN) {
				presentDropdown();
				// For dropdowns the flag is cleared right after the spinner is opened; for date
				// pickers it is cleared in InternalListener.onDismiss.
				_setPickerOpen(peer(), false);
			}
		}
	}

	private InputControl control() {
		return (InputControl) getInnerView();
	}

	@Override
	public void applyInputTextToModel(String text) {
		_applyInputText(peer(), text, 0);
	}

	@Override
	public String generateInputTextFromModel() {
		return _generateInputText(peer());
	}

	protected void setDateValueInModel(Date value) {
		// A null date is sent as notNull=false with a value of 0.
		_setDateValue(peer(), value != null, value != null ? value.getTime()
				: 0);
	}

	@Override
	protected void visualise() {
		// Order matters: the control kind is settled first because every later step configures
		// control(), and the option adapter is rebuilt before visualiseBasicProps hands it over.
		// Picker state comes last, so any dialog opens over a fully configured control.
		super.visualise();

		visualiseInputBoxType();
		visualiseListItems();
		visualiseBasicProps();
		visualiseFeatures();
		visualiseValue();
		visualisePickerState();
	}

	private void visualiseFeatures() {

		// Only the search feature is sent, as a one-element array.
		if (this.isFlagOn(BIT_FEATURE_LIST_MODIFIED)) {
			setFlag(false, BIT_FEATURE_LIST_MODIFIED);
			InputControl control = this.control();
			long searchFeature = _getSearchFeature(peer());
			long features[] = { searchFeature };
			control.setFeatures(features);
		}
	}

	@Override
	protected void finaliseEditing() {
		super.finaliseEditing();

		InputControl control = this.control();
		if (null != control) {
			// A null result from endEditing means there is nothing to apply. Otherwise the text is
			// applied if the model wants text input or allows free items.
			String text = control.endEditing();
			/** Notify the model when the user leaves the textbox *only* if the textbox has a data change to apply */
			if (text != null) {
				if (_shouldApplyTextInput(peer())
						|| _getAllowFreeItem(peer()))
					_applyInputText(peer(), text, 4);
			}

			/** Hide the keyboard after losing the focus */
			View view = getInnerView();
			if (null != view) {
				// Hides the soft keyboard for the inner view's window once editing ends.
				InputMethodManager imm = (InputMethodManager) Application.getAppContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			
			/**
			 * Trigger getter of value_as_text LC and let EditText reflect
			 * the latest content
			 */
			visualiseValue();
		} else {
			Log.log("LRInputBox.finaliseEditing", "control() is null");
		}
	}

	public Date getDateValueInModel() {
		long dateValue = _getDateValue(peer());
		Date value = null;
		// Long.MIN_VALUE from the model means no date, returned as null.
		if (dateValue != Long.MIN_VALUE)
			value = new Date(dateValue);
		return value;
	}

	private boolean isDatePickerPresented() {
		return mDialog instanceof DateTimePickerDialog;
	}

	private void presentDropdown() {
		// Nothing opens while text is selected, or when the box is disabled, read-only or not
		// interactive. Clicking the spinner opens its list; other controls are left alone.
		boolean hasSelection = control().hasTextSelection();
		boolean shouldShow = (!hasSelection) && (!isDisabled()
				&& isEditable() && this.getInteractionEnabled());
		View view = getInnerView();
		if ((view instanceof InputSpinner) && shouldShow) {
			view.performClick();
		}
	}

	private void presentDatePicker() {
		// Same guards as presentDropdown, plus no second picker while one is shown. Data types
		// other than DATE, TIME and DATE_TIME yield no mode, so nothing opens.
		boolean hasSelection = control().hasTextSelection();
		boolean shouldShow = (!hasSelection) && (!isDisabled()
				&& isEditable() && this.getInteractionEnabled());
		boolean shouldPresent = shouldShow && !isDatePickerPresented();
		if (shouldPresent) {

			DateTimePickerDialogMode pickerMode = null;
			switch (mDataType) {
			case InputDataType.DATE:
				pickerMode = DateTimePickerDialogMode.DATE;
				break;
			case InputDataType.TIME:
				pickerMode = DateTimePickerDialogMode.TIME;
				break;
			case InputDataType.DATE_TIME:
				pickerMode = DateTimePickerDialogMode.DATETIME;
				break;
			default:
				break;
			}

			if (pickerMode != null) {
				// Any other open dialog is closed before the new picker is created.
				dismissDialog();

				DateTimePickerDialog picker = new DateTimePickerDialog();
				picker.setMode(pickerMode);
				switch (_getDatePickerType(peer())) {
				case 0: // spinner
					picker.setShowSpinnerInDatePicker(true);
					picker.setShowCalendarInDatePicker(false);
					break;
				case 1: // calendar
					picker.setShowSpinnerInDatePicker(false);
					picker.setShowCalendarInDatePicker(true);
					break;
				default:
					break;
				}

				// mDialog is assigned before show() so the dismiss callback can match this picker
				// by identity.
				mDialog = picker;
				if (getDateValueInModel() != null)
					picker.setDate(getDateValueInModel());
				picker.setOnDismissListener(mInternalListener);
				picker.show(getContext());

				// Tells the model a picker is open; onDismiss clears it again.
				_setPickerOpen(peer(), true);
			}
		}
	}

	private void presentAutocompleteList(String text) {
		// The list is offered only for an enabled, editable, interactive text box whose model has
		// list items.
		boolean shouldShowAutocompleteList = (getInnerView() instanceof InputTextBox)
				&& (!isDisabled() && isEditable() && this
						.getInteractionEnabled() && _hasListItems(peer()));
		if (shouldShowAutocompleteList) {
			if (null == mAutoCompleteListDataLoadingTask) {
				mAutoCompleteListDataLoadingTask = new AutoCompleteDataLoadingTask();
			}
			// Each keystroke cancels the pending lookup and schedules a new one 500 ms later.
			// Example: keys at 0 ms and 300 ms give a single lookup at 800 ms, using the latest
			// text.
			mAutoCompleteListDataLoadingTask.cancel();
			mAutoCompleteListDataLoadingTask.startAfterDelay(500, text);
		}
	}

	private void dismissAutocompleteList() {
		LRContainer rootContainer = UIUtil.getRootContainerOfElement(this);

		// The list view is removed only when it was created; a pending loading task is always
		// cancelled and cleared.
		if (null != rootContainer && null != mAutoCompleteView) {
			rootContainer.removechild(mAutoCompleteView);
			mAutoCompleteView = null;
			mAutoCompleteTextList = null;
			mAutoCompleteValueList = null;
		}
		if (null != mAutoCompleteListDataLoadingTask) {
			// Clearing the task reference also makes any result already posted by it discard
			// itself, since the posted runnable checks that it is still the current task.
			mAutoCompleteListDataLoadingTask.cancel();
			mAutoCompleteListDataLoadingTask = null;
		}
	}

	private void dismissDialog() {
		if (null != mDialog) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	@Override
	protected void setPropertyVerticalAlignment(VerticalAlignment value) {
		mVerticalAlignment = value;
	}

	@Override
	protected void dispose() {
		/*
		 * Prevent LRInputBox's filter from being called after dispose().
		 */
		if (null != control())
			control().setTextInputFilters(mNoInputFilter);

		// Open UI is closed before the base class disposes the element.
		dismissDialog();
		dismissAutocompleteList();
		super.dispose();
	}

	/** Native interface methods */

	protected void NI_updatePropertyShowClearButton(boolean value) {
		// Like the other NI_updateProperty setters, this only stores state; the change shows on
		// the next visualise() pass.
		setFlag(value, BIT_SHOWCLEARBUTTON);
	}

	protected void NI_updatePropertyOnExecuteKey(boolean value) {
		setFlag(value, BIT_ONEXECUTEKEY);
	}

	/**
	 * Autocorrect is read straight from the model in visualiseBasicProps, so nothing is stored
	 * here.
	 */
	protected void NI_updatePropertyAutoCorrect() {
	}

	protected void NI_updatePropertyMultiline(boolean value) {
		setFlag(value, BIT_MULTILINE);
	}

	protected void NI_updatePropertyWordWrap(boolean value) {
		// Shares the multiline bit, so whichever of multiline or word wrap is set last wins.
		setFlag(value, BIT_MULTILINE);
	}

	protected void NI_updatePropertySecureTextEntry(boolean value) {
		setFlag(value, BIT_SECURETEXT);
	}

	protected void NI_updatePropertyMaxLength(int value) {
		mMaxLength = value;
	}

	protected void NI_updatePropertyFont(ByteBuffer buf) {
		mTextFont = Font.fromByteBuffer(buf);
	}

	protected void NI_updatePropertyItemFont(ByteBuffer itemFont) {

		mItemFont = Font.fromByteBuffer(itemFont);
	}

	protected void NI_updatePropertyItemColor(int value) {
		mItemColor = value;
	}

	protected void NI_updatePropertyInputBoxType(int value) {
		mInputBoxType = value;
	}

	protected void NI_updatePropertyStyle(int value) {
		// Only the PLAIN style sets the bit; any other value clears it.
		setFlag(value == InputBoxStyle.PLAIN, BIT_PLAINSTYLE);
	}

	protected void NI_updatePropertyTextColor(int value) {
		mTextColor = value;
	}

	protected void NI_updatePropertyTextAlignment(int value) {
		// LEFT is the fallback passed in for values that match no alignment.
		mHorizontalAlignment = IntEnumUtil.<HorizontalAlignment> toEnumValue(
				value, HorizontalAlignment.values(), HorizontalAlignment.LEFT);
	}

	protected void NI_updatePropertyEditable(boolean value) {
		setFlag(value, BIT_EDITABLE);
	}

	protected void NI_updatePropertyPlaceholderText(String value) {
		mPlaceholderText = value;
	}

	protected void NI_updatePropertyInputDataType(int value) {
		mDataType = value;
	}

	/** Native interface definition */
	private native void _applyInputText(long peer, String text, int triggeredBy);

	/**
	 * Each native method takes the handle from peer() and reads or changes the model on the native
	 * side.
	 */
	private native String _generateInputText(long peer);

	private native String _getValue(long peer);

	private native int _getKeyboardShowMode(long peer);

	private native boolean _shouldReplaceCharacters(long peer,
			CharSequence text, int start, int replaceLength,
			CharSequence newCharacters);

	private native long _getSearchFeature(long peer);

	private native boolean _getAutoCorrect(long peer);

	private native int _getTextColor(long peer);

	private native int _getOptionItemCount(long peer);

	private native String _getOptionItemText(long peer, int index);

	private native String _getOptionItemValue(long peer, int index);

	private native long _getDateValue(long peer);

	private native void _setDateValue(long peer, boolean notNull, long value);

	private native boolean _getPickerOpen(long peer);

	private native boolean _getAllowFreeItem(long peer);

	private native Object[] _getTextInputAutoCompleteList(long peer, String text);

	private native int _getDatePickerType(long peer);

	private native void _setPickerOpen(long peer, boolean value);

	private native boolean _shouldApplyTextInput(long peer);

	private native boolean _hasListItems(long peer);

	private native String _getDisplayTextForCurrentValue(long peer);

	private native void _invokeOnSearchListener(long peer);

	private native String _normalizeTextValue(long peer, String text);

	private native int _getSelectedOptionItemIndex(long peer);

	private native boolean _shouldShowPlaceholder(long peer);

	private native void _invokeOnExecuteKeyListener(long peer);

	private native void _setValueAsText(long peer, String text);

	/** A class to handle DateTime Picker dismiss event */
	private class InternalListener implements
			DateTimePickerDialog.OnDismissListener, InputFilter {

		@Override
		public void onDismiss(DateTimePickerDialog dialog, boolean accepted,
				Date value) {
			// The identity check ignores the dismissal of a dialog that has already been replaced.
			// An accepted date is written and redisplayed, and the picker-open flag is cleared
			// whether or not the date was accepted.
			if (mDialog == dialog) {
				mDialog = null;
				if (accepted) {
					LRInputBox.this.setDateValueInModel(value);
					LRInputBox.this.visualiseValue();
				}
				_setPickerOpen(peer(), false);
			}
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// Per the InputFilter contract, returning null accepts the edit and returning a
			// sequence replaces it. Returning lastText, the part of dest being replaced, leaves
			// the text unchanged.
			if (peer() != 0 && LRInputBox.this.isReadyForUserInteraction()) {
				CharSequence lastText = dest.subSequence(dstart, dend);
				boolean textInput = LRInputBox.this.mInputBoxType == InputBoxType.TEXT
						&& LRInputBox.this.isEditable();
				if (textInput) {
					int newLength = dest.length() + (end - start);
					int replaceLength = dend - dstart;
					// Example: dest "abcd", mMaxLength 5, typing "xy" at the end gives newLength 6
					// with replaceLength 0; 6 > 5 rejects it. Replacing "cd" with "xy" gives 6 - 2
					// = 4, which is accepted.
					boolean exceedMaxNum = ((LRInputBox.this.mMaxLength > 0) && ((newLength - replaceLength) > LRInputBox.this.mMaxLength));
					if (!exceedMaxNum) {
						CharSequence newCharacters = source.subSequence(start,
								end);
						// Replacing text with identical characters skips the model query and the
						// autocomplete lookup.
						boolean replacingWithTheSame = newCharacters
								.equals(lastText);
						boolean shouldReplaceCharacters = !replacingWithTheSame
								&& LRInputBox.this.shouldReplaceCharacters(
										dest, dstart, replaceLength,
										newCharacters);
						if (shouldReplaceCharacters) {
							// Builds the text as it will read after the edit, so the autocomplete
							// lookup sees the new content.
							String text = dest.toString();
							text = text.substring(0, dstart) + newCharacters
									+ text.substring(dend);

							presentAutocompleteList(text);
							// Accept the input as typed
							return null;
						}
					}
				}

				// Keep the existing text
				return lastText;
			}
			// With no peer, or before the element is ready, edits pass unfiltered.
			return null;
		}
	}
	
	private class AutoCompleteDataLoadingTask {
		
		/**
		 * Replaced on each start, because a cancelled Timer cannot schedule further tasks.
		 */
		private Timer mTimer = new Timer();
		private final ForegroundColorSpan mGrayColor = new ForegroundColorSpan(Color.GRAY);
		private final ForegroundColorSpan mBlackColor = new ForegroundColorSpan(Color.BLACK);
		
		public void startAfterDelay(long delay, final String text) {
			// The lookup runs on the Timer's own thread; UI work in _run is posted back to the
			// main thread.
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					synchronized (this) {
						_run(text);
					}
				}
			}, delay);
		}
		
		public void cancel() {
			mTimer.cancel();
		}
		
		private boolean _createUIIfNotExist() {
			// Builds the overlay once: a list that fills the layout, with a cancel button at the
			// top right, added to the root container next to this box. Returns whether the overlay
			// exists.
			if(null == mAutoCompleteView) {
				ListView autoCompleteListView = new ListView(LRInputBox.this.getContext());
				
				autoCompleteListView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, final View view,
									int position, long id) {
								// Guards against taps on rows whose value is no longer in the
								// list. The value is normalised by the model before it is written
								// and redisplayed.
								if (position < mAutoCompleteValueList.size()) {
									String selectedValue = mAutoCompleteValueList
											.get(position);
									selectedValue = _normalizeTextValue(peer(),
											selectedValue);
									LRInputBox.this.setValueAsTextInModel(selectedValue);
									LRInputBox.this.visualiseValue();
								}
								dismissAutocompleteList();
							}
						});
				
				// The adapter wraps mAutoCompleteTextList itself, so later clear/addAll calls
				// followed by notifyDataSetChanged refresh the rows.
				mListViewAdapter = new ArrayAdapter<Spanned>(
						LRInputBox.this.getContext(),
						android.R.layout.simple_list_item_1, mAutoCompleteTextList);
				autoCompleteListView.setAdapter(mListViewAdapter);
				
				ImageButton cancelButton = new ImageButton(getContext());
				cancelButton.setImageResource(R.drawable.cancel);
				cancelButton.setBackgroundColor(Color.TRANSPARENT);
				cancelButton.setPadding(0, 0, 0, 0);
				
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissAutocompleteList();
					}
				});
				
				mAutoCompleteView = new RelativeLayout(getContext());
				mAutoCompleteView.setBackgroundColor(Color.WHITE);
				mAutoCompleteView.setHorizontalGravity(Gravity.RIGHT);
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				
				RelativeLayout.LayoutParams wrapParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				
				mAutoCompleteView.addView(autoCompleteListView, wrapParams);
				mAutoCompleteView.addView(cancelButton, params);	
				
				LRContainer container = UIUtil.getRootContainerOfElement(LRInputBox.this);
				if(null != container) {
					// Caps the list at 200 dp on screens smaller than large and at 400 dp
					// otherwise.
					final int maxHeight = (int) Application.convertDpToPixel(
							(((Application.getAppContext().getResources().getConfiguration().screenLayout 
							& Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) ? 200 : 400));
					
					Rectangle containBound = container.getBound();
					Rectangle relativeBound = FocusManager.convertCoordinateFromSubToParent(
							LRInputBox.this, container, true);
					Rectangle absoluteBound = FocusManager.convertCoordinateFromSubToParent(
							LRInputBox.this, container, false);
					
					// The list goes above the box when the box's top is below the container's
					// mid-height. Example: container height 1000 with the box at 700–760 places it
					// above, with up to 700 px; a box at 200–260 places it below, with up to 740
					// px.
					boolean putListAboveAnchor = (relativeBound.getTop() > (containBound.getHeight() / 2));
					int availableHeight = putListAboveAnchor ? relativeBound.getTop() 
							: containBound.getHeight() - relativeBound.getBottom();
					
					int left = absoluteBound.getLeft();
					int width = relativeBound.getWidth();
					int height = Math.min(maxHeight, availableHeight);
					
					int top = putListAboveAnchor ? absoluteBound.getTop() - height : absoluteBound.getBottom();				
					container.addchild(mAutoCompleteView, left, top, width, height);
				}
			}
			
			return mAutoCompleteView != null;
		}
		
		private synchronized void _run(final String text) {
			// The model returns a flat array of alternating text and value entries; an empty, null
			// or odd-length array closes the list instead.
			Object[] autoCompleteListArray = _getTextInputAutoCompleteList(
					peer(), text);
			if (autoCompleteListArray != null && autoCompleteListArray.length > 0
					&& (autoCompleteListArray.length % 2 == 0)) {
				
				final ArrayList<Spanned> textList = new ArrayList<Spanned>();
				final ArrayList<String> valueList = new ArrayList<String>();

				// Used for item font size and style
				StyleSpan style = null;
				AbsoluteSizeSpan absoluteSize = null;
				TypefaceSpan family = null;

				// Size, style and family spans are built once from the item font and shared by
				// every row.
				if (null != mItemFont) {
					int styles = Typeface.NORMAL;
					styles |= mItemFont.isBold() ? Typeface.BOLD : Typeface.NORMAL;
					styles |= mItemFont.isItalic() ? Typeface.ITALIC : Typeface.NORMAL;

					style = (styles != Typeface.NORMAL) ? new StyleSpan(styles) : null;
					absoluteSize = new AbsoluteSizeSpan((int) mItemFont.getSize(),
							true); // Use scaled pixel

					String fontFamilyName = null;
					switch (mItemFont.getFamily()) {
					case 1:
					case 2:
						fontFamilyName = "sans-serif";
						break;
					case 3:
						fontFamilyName = "serif";
						break;
					case 4:
					case 5:
					case 6:
						fontFamilyName = "monospace";
						break;
					default:
						break;
					}
					family = new TypefaceSpan(fontFamilyName);
				}

				for (int i = 0; i < autoCompleteListArray.length; i += 2) {
					String itemText = (String) autoCompleteListArray[i];
					String itemValue = (String) autoCompleteListArray[i + 1];

					SpannableStringBuilder spannableString = new SpannableStringBuilder(
							itemText);
					/*
					 * Setting item text style
					 */
					if (absoluteSize != null)
						spannableString.setSpan(absoluteSize, 0, itemText.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (style != null)
						spannableString.setSpan(style, 0, itemText.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (family != null)
						spannableString.setSpan(family, 0, itemText.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					// The match is case-insensitive. Matched characters are shown black and the
					// rest gray. Example: input "ber", item "Berlin" gives start 0 and end 3, so
					// 0–3 is black and 3–6 is gray.
					String valideInputString = text.toLowerCase();
					String lowerCaseItemText = itemText.toLowerCase();
					int startCompare = lowerCaseItemText.indexOf(valideInputString);
					int endCompare = startCompare + text.length();

					// Empty input gives start equal to end and fails this test, so such rows are
					// kept only through the free-item branch.
					if (startCompare >= 0 && startCompare < endCompare) {
						// A span object can only cover one range, so the prefix gets its own
						spannableString.setSpan(new ForegroundColorSpan(mGrayColor.getForegroundColor()),
								0, startCompare, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						spannableString.setSpan(mBlackColor, startCompare,
								endCompare, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						spannableString.setSpan(mGrayColor, endCompare,
								itemText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						textList.add(spannableString);
						valueList.add(itemValue);
					}
					else if (_getAllowFreeItem(peer())) {
						textList.add(spannableString);
						valueList.add(itemValue);
					}
				}
				
				Application.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						// A task that has been cancelled and replaced, or cleared by
						// dismissAutocompleteList, drops its results here.
						if (AutoCompleteDataLoadingTask.this != mAutoCompleteListDataLoadingTask) {
							return;
						}
						if (mAutoCompleteTextList == null || mAutoCompleteValueList == null) {
							mAutoCompleteTextList = new ArrayList<Spanned>();
							mAutoCompleteValueList = new ArrayList<String>();
						}
						mAutoCompleteTextList.clear();
						mAutoCompleteTextList.addAll(textList);
						mAutoCompleteValueList.clear();
						mAutoCompleteValueList.addAll(valueList);
						if (null != mListViewAdapter) {
							mListViewAdapter.notifyDataSetChanged();
						}
						// The overlay is built only when there are rows to show; an empty result
						// closes it.
						if (mAutoCompleteTextList != null
								&& mAutoCompleteTextList.size() > 0) {
							_createUIIfNotExist();
						} else {
							dismissAutocompleteList();
						}
					}
				}, true);

				Application.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						// Measures the overlay with its current size as exact constraints, after
						// the adapter has refreshed its rows.
						if(null != mListViewAdapter && null != mAutoCompleteView) {
							mListViewAdapter.notifyDataSetChanged();
							if (null != getBound()) {
								int realWidth = mAutoCompleteView.getWidth();
								int realHeight = mAutoCompleteView.getHeight();
								mAutoCompleteView.measure(View.MeasureSpec.makeMeasureSpec(
										realWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec
										.makeMeasureSpec(realHeight, View.MeasureSpec.EXACTLY));
							}
						}
					}
				}, true);
			} else {
				Application.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						// No usable results: close the list on the main thread.
						dismissAutocompleteList();
					}
				}, false);
			}
		}
	}

}
