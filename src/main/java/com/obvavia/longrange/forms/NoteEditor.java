/*
 * Shows a text file in a dialog with one EditText and reports to a listener whether it was saved.
 * show builds the text box, loads the file through setText and hands dismissal to Internal.
 * Internal is both the text box's input filter and the dialog's dismiss listener. As a filter it
 * blocks every edit when not editable, or on the first accepted edit sets mModified and swaps the
 * Done button for Save and Discard. On dismiss it writes the file only if Save was pressed and the
 * text was modified, then reports true only if that write succeeded.
 */
package com.obvavia.longrange.forms;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.EditText;

import com.obvavia.EventInfo;
import com.obvavia.drawing.Size;
import com.obvavia.io.FileUtil;
import com.obvavia.longrange.ApplicationFileSystem;
import com.obvavia.longrange.R;
import com.obvavia.ui.CommonDialog;
import com.obvavia.ui.UIUtil;

import java.io.File;
import java.io.IOException;

public class NoteEditor implements FileEditor {

  private final Internal mInternal = new Internal();
  private final CommonDialog mDialog = new CommonDialog();
  private final InputFilter[] mInputFilters = new InputFilter[] {mInternal};

  @Override
  public void setEditable(boolean editable) {
    mEditable = editable;
  }

  @Override
  public void setOnCompletedListener(OnCompletedListener listener) {
    mOnCompletedListener = listener;
  }

  @Override
  public void setContentType(int contentType) {
    // Only text is accepted; any other content type throws.
    if (contentType == ApplicationFileSystem.ContentType.TEXT) {
      // supported
    } else {
      throw new ContentTypeNotSupportedException(contentType);
    }
  }

  @Override
  public void setFilePath(String filePath) {
    // With a null path, loadFile shows an empty box and saveFile writes nothing.
    mPath = (filePath!=null ? new File(filePath) : null);
  }

  @Override
  public String getFilePath() {
    return (mPath != null ? mPath.getAbsolutePath() : null);
  }

  @Override
  public void show(Context context) {
    EditText textbox = new EditText(context);
    textbox.setGravity(Gravity.LEFT | Gravity.TOP);
    // The file is loaded into the box before it becomes the dialog content; textbox() later reads
    // the box back from the dialog.
    loadFile(textbox);

    mDialog.setButtons(mDialogButtons);
    mDialog.setContentView(textbox);
    mDialog.setOnDismissListener(mInternal);

    // Picks Done or Save/Discard from whatever mModified currently holds.
    visualiseButtons();

    final int W = 800;
    final int H = 500;
    mDialog.setContentSize(new Size(W, H));

    mDialog.show(context);
  }

  @Override
  public void dismiss() {
    if (mDialog != null)
      mDialog.dismiss();
  }

  private void visualiseButtons() {
    if (mDialog != null) {
      // Exactly one set is visible: Save and Discard while modified, otherwise Done alone.
      boolean showSaveDiscard = mModified;
      boolean showDone = !mModified;
      mDialog.showButton(BUTTON_SAVE, showSaveDiscard);
      mDialog.showButton(BUTTON_DISCARD, showSaveDiscard);
      mDialog.showButton(BUTTON_DONE, showDone);
    }
  }

  private EditText textbox() {
    return (mDialog != null ? (EditText) (mDialog.getContentView()) : null);
  }

  private void loadFile(EditText textbox) {
    // A missing file is shown as empty text; a read error shows the error and leaves the new box
    // empty.
    if (mPath != null  &&  mPath.exists()) {
      try {

        String text = FileUtil.readAllText(mPath.getAbsolutePath());
        setText(textbox, text);

      } catch (IOException e) {
        UIUtil.showError(e);
      }
    } else {
      setText(textbox, "");
    }
  }

  private void setText(EditText textbox, String text) {
    // Filters are removed while loading so the programmatic text neither marks the note as
    // modified nor gets blocked when editing is off.
    textbox.setFilters(mNoInputFilters);
    textbox.setText(text);
    textbox.setFilters(mInputFilters);
  }

  private void saveFile(EditText textbox) {
    // Reset on every call and set only on IOException; onDismiss reads it right after the call.
    mSaveFailed = false;
    if (mPath != null) {
      try {

        String text = textbox.getText().toString();
        FileUtil.writeAllText(mPath, text);

      } catch (IOException e) {
        mSaveFailed = true;
        UIUtil.showError(e);
      }
    }
  }

  private class Internal implements CommonDialog.OnDismissListener, InputFilter {

    @Override
    public void onDismiss(CommonDialog sender, EventInfo e, CommonDialog.ButtonItem buttonItem) {
      // Discard, Done or any other button reports false, and so does Save with no edits, without
      // touching the file.
      boolean save = (buttonItem == BUTTON_SAVE);
      save = (save  &&  mModified);

      if (save) {
        EditText textbox = textbox();
        saveFile(textbox);
        // A failed write turns the reported result into false.
        save = !mSaveFailed;
      }

      if (mOnCompletedListener != null)
        mOnCompletedListener.onCompleted(NoteEditor.this, save);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
      if (!mEditable) {
        // Returning the range being replaced puts the old text back in place of the inserted
        // source, so the change has no effect.
        return dest.subSequence(dstart, dend);
      } else {
        // Only the first accepted edit refreshes the buttons; returning null keeps the input
        // unchanged.
        if (!mModified) {
          mModified = true;
          visualiseButtons();
        }

        return null;
      }
    }
  }


  /**
   * All three buttons share id 1, so onDismiss tells them apart by object identity.
   */
  private static final CommonDialog.ButtonItem BUTTON_DONE = new CommonDialog.ButtonItem(1, R.string.main_cmd_done, true);
  private static final CommonDialog.ButtonItem BUTTON_SAVE = new CommonDialog.ButtonItem(1, R.string.main_soundclip_cmd_save, true);
  private static final CommonDialog.ButtonItem BUTTON_DISCARD = new CommonDialog.ButtonItem(1, R.string.main_soundclip_cmd_discard, true);
  /**
   * Empty filter set that setText installs while loading text.
   */
  private static final InputFilter[] mNoInputFilters = new InputFilter[] {};
  private static final CommonDialog.ButtonItem[] mDialogButtons = new CommonDialog.ButtonItem[] {
    BUTTON_DONE, BUTTON_SAVE, BUTTON_DISCARD,
  };

  private File mPath;
  private OnCompletedListener mOnCompletedListener;
  private boolean mEditable;
  private boolean mModified;
  private boolean mSaveFailed;

}
