/*
 * Opens a file either in one of the app's editors, chosen by content type, or in whichever
 * activity handles the file's MIME type. The second path works on a copy in external storage and
 * remembers that copy under a free activity request code. When the activity returns, the copy is
 * written back over the original if its timestamp advanced, and then the listener is told the
 * outcome.
 */
package com.obvavia.longrange.forms;

import android.content.Intent;
import android.net.Uri;
import android.util.SparseArray;

import com.obvavia.Application;
import com.obvavia.Log;
import com.obvavia.io.FileUtil;
import com.obvavia.longrange.ApplicationFileSystem;
import com.obvavia.ui.Activity;
import com.obvavia.ui.UIUtil;

import java.io.File;
import java.net.URLConnection;

public class FileEditorFactory
{
	private static final SparseArray<Class<? extends FileEditor>>	mEditors;   // used by createEditorForContentType()
	private static final SparseArray<FileEditInfo>					mDefaultViewerTempFiles;    // used by launchSystemDefaultEditorForFile()
	private static final Internal 									mInternal;	// callback used by launchSystemDefaultEditorForFile()

	static
	{
		mEditors = new SparseArray<Class<? extends FileEditor>>(5);
		mDefaultViewerTempFiles = new SparseArray<FileEditInfo>();
		mInternal = new Internal();
		mEditors.put(ApplicationFileSystem.ContentType.AUDIO, AudioEditor.class);
		// Forms map explicitly to no editor, so createEditorForContentType returns null for them,
		// as it does for unmapped types.
		mEditors.put(ApplicationFileSystem.ContentType.FORM, null);
		mEditors.put(ApplicationFileSystem.ContentType.PICTURE, PictureEditor.class);
		mEditors.put(ApplicationFileSystem.ContentType.TEXT, NoteEditor.class);
		mEditors.put(ApplicationFileSystem.ContentType.VIDEO, PictureEditor.class);
	}

	public static FileEditor createEditorForContentType(int contentType)
	{
		FileEditor editor = null;
		Class<? extends FileEditor> eclass = mEditors.get(contentType, null);

		if(eclass != null)
		{
			try
			{
				// newInstance needs an accessible no-argument constructor; any failure is logged
				// and null is returned.
				editor = eclass.newInstance();
				editor.setContentType(contentType);
			}
			catch(Exception e)
			{
				Log.log("FileEditorFactory", e);
			}
		}

		return editor;
	}

	public static void launchSystemDefaultEditorForFile(String filePath, FileEditor.OnCompletedListener listener)
	{
		try
		{
			File tempFile = FileUtil.createCopyOfFileInExternalStorage(filePath);
			Uri uri = Uri.fromFile(tempFile);
			// The MIME type is guessed from the copy's file name.
			String mimeType = URLConnection.guessContentTypeFromName(uri.toString());

			Log.log("FileEditorFactory", "MIME type = ", mimeType);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, mimeType);

			int requestCode = 0;
			// Picks the lowest request code not in use; with 0 and 1 pending, this gives 2.
			while(mDefaultViewerTempFiles.get(requestCode, null) != null)
				++requestCode;

			// The entry is stored before launching so the completion callback can find it by its
			// code.
			mDefaultViewerTempFiles.put(requestCode, new FileEditInfo(new File(filePath), tempFile, listener));

			Application.launchActivity(intent, requestCode, mInternal);
		}
		catch(Exception e)
		{
			UIUtil.showError(e);
		}
	}

	private static class FileEditInfo
	{
		public final File 								originalFile;
		public final File 								tempFile;
		public final FileEditor.OnCompletedListener 	onCompletedListener;

		private final long								mBaseDate;

		public FileEditInfo(File originalFile, File tempFile, FileEditor.OnCompletedListener onCompletedListener)
		{
			this.originalFile = originalFile;
			this.tempFile = tempFile;
			this.onCompletedListener = onCompletedListener;

			mBaseDate = tempFile.lastModified();
		}

		public boolean isModified()
		{
			// The copy counts as modified when its timestamp has moved past the one recorded when
			// the entry was created.
			return tempFile.lastModified() > mBaseDate;
		}
	}

	private static class Internal implements Activity.OnActivityCompletedListener
	{
		@Override
		public void onActivityCompleted(int requestCode, int resultCode, Intent data)
		{
			FileEditInfo editInfo = mDefaultViewerTempFiles.get(requestCode, null);
			// Removing the entry frees the code for reuse, and unknown codes are ignored.
			mDefaultViewerTempFiles.remove(requestCode);

			if(editInfo != null)
			{
				boolean modified = editInfo.isModified();
				boolean copied = true;

				if(modified)
				{
					try
					{
						FileUtil.copy(editInfo.tempFile, editInfo.originalFile);
					}
					catch(Exception e)
					{
						// A failed copy-back is reported to the listener as unmodified.
						copied = false;
						modified = false;
						UIUtil.showError(e);
					}
				}

				// The copy is kept if writing it back failed.
				if(copied)
					editInfo.tempFile.delete();

				// No FileEditor instance exists on this path, so the sender is null.
				if(editInfo.onCompletedListener != null)
					editInfo.onCompletedListener.onCompleted(null, modified);
			}
		}
	}
}
