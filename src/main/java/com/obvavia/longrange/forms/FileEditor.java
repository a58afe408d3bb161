/*
 * Contract for an editor that shows a file of a given content type, can be set read-only, and
 * reports to an OnCompletedListener whether the file was modified.
 */
package com.obvavia.longrange.forms;

import android.content.Context;

public interface FileEditor
{
	static class ContentTypeNotSupportedException extends RuntimeException
	{
		public ContentTypeNotSupportedException(int contentType)
		{
			super("FileEditor: content type not supported: " + contentType);
		}
	}

	public void show(Context parentContext);
	public void dismiss();
	public void setEditable(boolean editable);
	public void setOnCompletedListener(OnCompletedListener listener);
	public void setContentType(int contentType);
	public void setFilePath(String filePath);
	public String getFilePath();

	public static interface OnCompletedListener
	{
		public void onCompleted(FileEditor sender, boolean fileModified);
	}
}
