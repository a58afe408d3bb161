/*
 * Screen that shows HTML in a PrinterView and, when the user picks the print action, renders that
 * view to a PDF and hands it to another app. setHtml and setPageOrientation must be called before
 * the view is created, since onCreateView reads both once. A busy dialog stays up until the view
 * reports that loading finished, and clearing it is what makes the print action visible. The
 * static printView writes a temp PDF, opens a chooser on its content URL, and deletes the file
 * when the launched activity completes.
 */
package com.obvavia.longrange;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvavia.Application;
import com.obvavia.drawing.PdfGenerator;
import com.obvavia.io.FileUtil;
import com.obvavia.ui.ActionItem;
import com.obvavia.ui.ActionItemList;
import com.obvavia.ui.Activity;
import com.obvavia.ui.PrinterView;
import com.obvavia.ui.ViewController;

import java.io.File;
import java.io.IOException;

public class PrinterViewController extends ViewController
{
	private static final int ACTION_CANCEL = 2;
	private static final int ACTION_PRINT = 1;
	public static final int PAGE_ORIENTATION_DEFAULT = 0;
	public static final int PAGE_ORIENTATION_LANDSCAPE = 2;
	public static final int PAGE_ORIENTATION_PORTRAIT = 1;
	private ActionItemList mActions;
	private ProgressDialog mBusyDialog;
	private String mHtml;
	private PrinterView mPrinterView;
	/**
	 * One of the three PAGE_ORIENTATION_ constants, passed both to the PrinterView and to the PDF
	 * render.
	 */
	private int mPageOrientation = PAGE_ORIENTATION_DEFAULT;

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container)
	{
		// The dialog is shown before the view exists, and a non-null mBusyDialog is what marks
		// loading as still under way.
		mBusyDialog = new ProgressDialog(Application.getMainActivity());
		mBusyDialog.setCancelable(true);
		mBusyDialog.setMessage(RC.S(R.string.main_message_inprogress_pleasewait));
		mBusyDialog.show();

		mPrinterView = new PrinterView(getContext(), mPageOrientation);

		// Without HTML set beforehand the view is created empty; a later setHtml only updates the
		// field, not the view.
		if (mHtml != null)
			mPrinterView.setHtml(mHtml);

		mPrinterView.setOnLoadFinished(new PrinterView.OnLoadFinishedListener()
		{
			@Override
			public void onLoadFinished(PrinterView printerView)
			{
				if (mBusyDialog != null)
				{
					mBusyDialog.dismiss();
					// Clearing the field before invalidateActions lets onGetActions see loading as
					// done and show the print action.
					mBusyDialog = null;
				}
				invalidateActions();
			}
		});

		return mPrinterView;
	}

	@Override
	public void onDestroyView()
	{
		mPrinterView.dispose();
	}

	@Override
	protected ActionItemList onGetActions()
	{
		// The action list is built once and reused; only visibility is recomputed on each call.
		if (mActions == null)
		{
			ActionItem[] itemList = new ActionItem[2];
			itemList[0] = new ActionItem(ACTION_PRINT, android.R.string.ok);
			itemList[1] = new ActionItem(ACTION_CANCEL, android.R.string.cancel);
			mActions = new ActionItemList(itemList);
		}
		mActions.setActionVisible(ACTION_PRINT, (mBusyDialog == null));
		mActions.setActionVisible(ACTION_CANCEL, true);
		return mActions;
	}

	@Override
	protected void onActionSelected(ActionItem action)
	{
		if (action.getID() == ACTION_PRINT)
			printView(mPrinterView, mPageOrientation);
		else if (action.getID() == ACTION_CANCEL)
			popViewController();
	}

	public void setHtml(String content)
	{
		mHtml = content;
	}

	public void setPageOrientation(int pageOrientation)
	{
		mPageOrientation = pageOrientation;
	}

	public static void printView(final View view, int pageOrientation)
	{
		try
		{
			// An empty logical path resolves to the application's file root, where the temp PDF is
			// created, and the provider turns its file name into the URL the chooser intent
			// carries.
			String outputFilePath = ApplicationFileSystem.getAbsolutePathFromLogicalPath("");
			final File targetFile = FileUtil.createTempFile(outputFilePath, "pdf");
			String url = AppFilesContentProvider.getFileUrl(targetFile.getName());

			PdfGenerator.renderViewToPdf(targetFile.getAbsolutePath(), view, 3, pageOrientation);
			Uri path = Uri.parse(url);
			Intent printIntent = new Intent(Intent.ACTION_VIEW);
			printIntent.putExtra(Intent.EXTRA_STREAM, path);
			printIntent.setDataAndType(path, "application/pdf");
			printIntent = Intent.createChooser(printIntent, "");
			// Deletion waits until the launched activity completes, because the receiving app
			// reads the file through the URL while it runs; 100 is the request code.
			Application.launchActivity(printIntent, 100, new Activity.OnActivityCompletedListener()
			{
				@Override
				public void onActivityCompleted(int requestCode, int resultCode, Intent data)
				{
					if (targetFile != null && targetFile.exists())
						targetFile.delete();
				}
			});
		}
		catch (IOException e)
		{
			// An IOException from the calls above is only printed, so the caller gets no signal
			// that printing did not start.
			e.printStackTrace();
		}
	}
}
