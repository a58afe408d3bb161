package com.obvavia.ui;

/**
 * The mode decides which pickers are built and which extra button is offered.
 */
public enum DateTimePickerDialogMode {
    /** Pick a date only. */
    DATE,

    /** Pick a time only. */
    TIME,

    /** Pick both a date and a time. */
    DATETIME
}
