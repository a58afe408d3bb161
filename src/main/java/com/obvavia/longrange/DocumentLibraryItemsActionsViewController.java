/*
 * Builds dialog content for one library file: a gray header with an icon and the file's name, then
 * two action cells in a wrapping layout. Tapping a cell pops this controller and asks
 * OpenDocumentFeature to launch an intent with that cell's action and the file's absolute path.
 * mFile is set in the constructor and read by both inner views.
 */
package com.obvavia.longrange;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvavia.AppResourceManager;
import com.obvavia.longrange.appfeatures.OpenDocumentFeature;
import com.obvavia.ui.LinearLayoutWithWrapping;
import com.obvavia.ui.ViewController;

public class DocumentLibraryItemsActionsViewController extends ViewController {

	/**
	 * Must be non-null, because its name and absolute path are read when the view is built and
	 * when a cell is tapped.
	 */
	private  ApplicationFileSystem.File mFile;

	interface Action {
		void onActionClicked(int actionID, ApplicationFileSystem.File file);
	}

	public DocumentLibraryItemsActionsViewController(ApplicationFileSystem.File file) {
		mFile = file;
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {	
		
		// A fresh content view is built each time the view is created.
		return new FileItemActionDialogContentView(getContext());		
	}
	
	private class FileItemActionDialogContentView extends LinearLayout {
		private final LinearLayoutWithWrapping	_actionCellContainer;
		private final TextView              	_label;
		private final ImageView             	_icon;

		public FileItemActionDialogContentView(Context context) {
			super(context);
			this.setOrientation(LinearLayout.VERTICAL);

			_label = new TextView(context);
			_label.setText(mFile.getName());
			_label.setTextSize(20f);
			_label.setPadding(20, 20, 20, 40);

			_icon = new ImageView(context);

			_actionCellContainer = new LinearLayoutWithWrapping(context);

			// Cells are added to the wrapping container before it is attached, and their order
			// sets the display order.
			initActions();
			LinearLayout header = new LinearLayout(context); 
			header.setBackgroundColor(Color.LTGRAY);
			
			        
			header.addView(_icon);
			header.addView(_label);
			addView(header);
			addView(_actionCellContainer);
		}

		private void initActions() {
			// Each cell pairs a drawable and a label with an Intent action string: ACTION_VIEW
			// opens in another app and ACTION_SEND shares.
			ActionCell openInAction = new ActionCell(getContext(), R.drawable.open_in, AppResourceManager.getString(R.string.main_documentlibrary_text_openin), Intent.ACTION_VIEW); 
			_actionCellContainer.addView(openInAction);
			ActionCell sendToAction = new ActionCell(getContext(), R.drawable.person2, AppResourceManager.getString(R.string.main_documentlibrary_text_share), Intent.ACTION_SEND); 
			_actionCellContainer.addView(sendToAction);
		}
	}

	private  class ActionCell extends LinearLayout {
		private final TextView _label;
		private final ImageView _icon;
		private final String _intentAction;

		public ActionCell(Context context, int iconResourceId, String text, String intentAction) {
			super(context);
			this.setOrientation(LinearLayout.VERTICAL);

			_icon = new ImageView(context);
			_icon.setImageResource(iconResourceId);
			_label = new TextView(context);
			_label.setText(text);
			_intentAction = intentAction;
			
			this.setPadding(50, 50, 50, 50);
			
			setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// The dialog is popped before the intent is launched, so it is already closed
					// when the other app appears.
					popViewController();
					OpenDocumentFeature.launchIntent(_intentAction, mFile.getAbsolutePath());			
				}
			});
			this.addView(_icon);
			this.addView(_label);
		}
	}


}
