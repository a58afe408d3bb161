package com.obvavia.ui;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.obvavia.Application;
import com.obvavia.EventInfo;
import com.obvavia.longrange.R;

import java.util.Calendar;
import java.util.Date;

/** Allows the user to pick a date and/or time */
public class DateTimePickerDialog implements DialogInterface {
    /**
     * The picker views are created once, on the first show, and reused on later shows, so a mode
     * change after that has no effect on the content.
     */
    private final CommonDialog mDialog;
    private View mContent;
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;

    private DateTimePickerDialogMode mMode;
    private Date mValue;
    private OnDismissListener mOnDismissListener;
    private boolean mShowSpinnerInDatePicker = true;
    private boolean mShowCalendarInDatePicker = false;

    /**
     * All three extra buttons share id 1, so the listeners tell them apart by object identity,
     * never by id.
     */
    private static final CommonDialog.ButtonItem BUTTON_TODAY = new CommonDialog.ButtonItem(1, R.string.mobilecore_datepicker_button_today, false);
    private static final CommonDialog.ButtonItem BUTTON_NOW = new CommonDialog.ButtonItem(1, R.string.mobilecore_datepicker_button_now, false);
    private static final CommonDialog.ButtonItem BUTTON_CLEAR = new CommonDialog.ButtonItem(1, R.string.mobilecore_datepicker_button_clear, true);

    public DateTimePickerDialog() {
        mDialog = new CommonDialog();

        CommonDialog.OnDismissListener dismissListener = new CommonDialog.OnDismissListener() {
            @Override
            public void onDismiss(CommonDialog dialog, EventInfo eventInfo, CommonDialog.ButtonItem button) {
                if (mOnDismissListener != null) {
                    // A null button (dismissed without a button) and Cancel both report ok as
                    // false, but the value is still read back from the pickers.
                    boolean ok = button != null && button != CommonDialog.BUTTON_CANCEL;
                    Date result = null;

                    // Clear reports a null value without touching mValue; every other way out
                    // copies the picker contents into mValue first.
                    if (button != BUTTON_CLEAR) {
                        updateValueInModel();
                        result = mValue;
                    }

                    mOnDismissListener.onDismiss(DateTimePickerDialog.this, ok, result);
                }
            }
        };

        CommonDialog.OnButtonClickListener clickListener = new CommonDialog.OnButtonClickListener() {
            @Override
            public void onClick(CommonDialog dialog, CommonDialog.ButtonItem button) {
                // Today and Now only reset the pickers to the current moment; the dialog stays
                // open and the result is taken on dismiss.
                if (button == BUTTON_TODAY || button == BUTTON_NOW) {
                    mValue = new Date();
                    visualiseValue();
                }
            }
        };

        mDialog.setOnDismissListener(dismissListener);
        mDialog.setOnButtonClickListener(clickListener);
    }

    /** Dismisses the dialog */
    @Override
    public void dismiss() {
        mDialog.dismiss();
    }

    /** Sets whether to pick a date, a time, or both */
    public void setMode(DateTimePickerDialogMode mode) {
        mMode = mode;
    }

    /** Sets a date (and sometimes a time) for the control to use. If mode is set to TIME, then only the time portion of the date is used */
    public void setDate(Date date) {
        mValue = date;
        visualiseValue();
    }

    /** Gets the last date (and sometimes time) chosen by the user */
    public Date getDate() {
        return mValue;
    }

    /** Determine whether the calender picker should be shown by default when using the date picker.
     *  Calendar and spinner can be shown together. You should set one or both. Default is false.
     * @param showCalendarInDatePicker Whether to show calendar view in date picker
     */
    public void setShowCalendarInDatePicker(boolean showCalendarInDatePicker) {
        mShowCalendarInDatePicker = showCalendarInDatePicker;
    }

    /** Determine whether the spinner picker should be shown by default when using the date picker.
     *  Calendar and spinner can be shown together. You should set one or both. Default is true.
     * @param showSpinnerInDatePicker Whether to show spinners in date picker
     */
    public void setShowSpinnerInDatePicker(boolean showSpinnerInDatePicker) {
        mShowSpinnerInDatePicker = showSpinnerInDatePicker;
    }

    /**
     * Pushes mValue into whichever pickers exist; a null value shows the current date and time.
     */
    private void visualiseValue() {
        // Defaults to now when no value has been set.
        Calendar c = Calendar.getInstance();

        if (mValue != null) {
            c.setTime(mValue);
        }

        if (mDatePicker != null) {
            // The change listener is null because the pickers are only read back when the dialog
            // closes.
            mDatePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
            mDatePicker.setCalendarViewShown(mShowCalendarInDatePicker);
            mDatePicker.setSpinnersShown(mShowSpinnerInDatePicker);
        }

        if (mTimePicker != null) {
            mTimePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
            mTimePicker.setCurrentMinute(c.get(Calendar.MINUTE));
            mTimePicker.setIs24HourView(DateFormat.is24HourFormat(Application.getAppContext()));
        }
    }

    /**
     * Rebuilds mValue from the pickers alone, dropping seconds and milliseconds. Parts a picker
     * does not cover are taken from 1 February 1970 at midnight, so TIME mode gives that date with
     * the chosen hour and minute.
     */
    private void updateValueInModel() {
        Calendar c = Calendar.getInstance();
        // Clearing seconds here matters because Calendar.getInstance starts at the current time,
        // and the milliseconds are still kept from it.
        c.set(1970, Calendar.FEBRUARY, 1, 0, 0, 0);

        if (mDatePicker != null || mTimePicker != null) {
            if (mDatePicker != null) {
                c.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
            }

            if (mTimePicker != null) {
                c.set(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
                c.set(Calendar.MINUTE, mTimePicker.getCurrentMinute());
            }

            mValue = c.getTime();
        }
        else {
            // With no pickers built the dialog was never shown, so there is nothing to read and
            // the value becomes null.
            mValue = null;
        }
    }

    public void show(Context context) {
        CommonDialog.ButtonItem todayOrNowButton = BUTTON_NOW;

        // Only DATE mode offers Today; TIME, DATETIME and an unset mode offer Now.
        if (mMode == DateTimePickerDialogMode.DATE) {
            todayOrNowButton = BUTTON_TODAY;
        }

        CommonDialog.ButtonItem[] buttons = new CommonDialog.ButtonItem[] {
            CommonDialog.BUTTON_OK, CommonDialog.BUTTON_CANCEL, BUTTON_CLEAR, todayOrNowButton
        };

        mDialog.setButtons(buttons);
        mDialog.setContentView(buildContent(context));
        mDialog.show(context);
    }

    private View buildContent(Context context) {
        if (mContent == null) {
            if (mMode == DateTimePickerDialogMode.DATE || mMode == DateTimePickerDialogMode.DATETIME) {
                mDatePicker = new DatePicker(context);
            }

            if (mMode == DateTimePickerDialogMode.TIME || mMode == DateTimePickerDialogMode.DATETIME) {
                mTimePicker = new TimePicker(context);
            }

            // With the mode left null this switch throws a NullPointerException, so setMode must
            // be called before the first show.
            switch (mMode) {
                case DATE:
                    mContent = mDatePicker;
                    break;

                case TIME:
                    mContent = mTimePicker;
                    break;

                case DATETIME: {
                    LinearLayout l = new LinearLayout(context);
                    l.setOrientation(LinearLayout.VERTICAL);
                    l.addView(mDatePicker);
                    l.addView(mTimePicker);
                    mContent = l;
                    break;
                }
            }

            // Called only on the first build; on later shows the pickers keep whatever they held
            // when the dialog last closed.
            visualiseValue();
        }

        return mContent;
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    public interface OnDismissListener {
        void onDismiss(DateTimePickerDialog dialog, boolean ok, Date value);
    }
}
