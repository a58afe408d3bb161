/*
 * Dialog page that edits the identifier of an AdvancedOptions object. The content is inflated and
 * filled from the options. Done copies the field back into that same object before popping, and
 * Cancel pops without copying, so callers read the result through getAdvancedOptions. A null
 * argument is replaced by a new object whose identifier is empty.
 */
package com.obvavia.longrange.privatemenu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.longrange.R;
import com.obvavia.ui.Toolbar;

public class AdvancedOptionsEditingViewController extends DialogViewController {

	public AdvancedOptionsEditingViewController(AdvancedOptions options) {
		mOptions = options;
		if (null == mOptions) {
			mOptions = new AdvancedOptions();
		}
	}

	public AdvancedOptions getAdvancedOptions() {
		return mOptions;
	}

	@Override
	protected int onGetTitleResId() {
		return R.string.main_menuitemeditor_advancedoptions_title;
	}

	@Override
	protected View onGetContentView(LayoutInflater inflater) {
		mContent = (ViewGroup) inflater.inflate(R.layout.private_menu_edit_advanced_options, null);
		modelViewAdapter(true);
		return mContent;
	}

	@Override
	protected Toolbar.ButtonItem[] onGetToolbarItems() {
		return new Toolbar.ButtonItem[] {
			new Toolbar.ButtonItem(ACTION_DONE, R.string.main_cmd_done, 0, HorizontalAlignment.LEFT),
			new Toolbar.ButtonItem(ACTION_CANCEL, R.string.main_cmd_cancel, 0, HorizontalAlignment.LEFT)
		};
	}

	@Override
	protected void onAction(int action) {
		if (action == ACTION_DONE) {
			modelViewAdapter(false);
		}
		// Every action pops the page, including actions other than Done and Cancel.
		popViewController();
	}

	/**
	 * true fills the field from the options and false writes the field into them; mContent must
	 * already be inflated.
	 */
	private void modelViewAdapter(boolean loadView) {
		EditText identifierEdit = (EditText)mContent.findViewById(R.id.private_menu_edit_advanced_options_identifier);

		if (loadView) {
			identifierEdit.setText(mOptions.getIdentifier());
		} else {
			mOptions.setIdentifier(identifierEdit.getText().toString());
		}
	}

  @Override
  protected boolean onEnableAdvancedOptionsEditing() {
    // Returns false here, while the 5250 session editor returns true.
    return false;
  }

	final private int ACTION_DONE = 1;
	final private int ACTION_CANCEL = 2;

	private ViewGroup mContent;
	private AdvancedOptions mOptions;

	public static class AdvancedOptions {
		public String getIdentifier() {
			return _identifier;
		}
		public void setIdentifier(String identifier) {
			_identifier = identifier;
		}
		private String _identifier = "";
	}
}
