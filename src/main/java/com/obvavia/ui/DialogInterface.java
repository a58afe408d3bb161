package com.obvavia.ui;

/** Defines attributes and behaviours common to all dialogs */
public interface DialogInterface {
    /** Dismisses the dialog */
    abstract public void dismiss();
}
