/*
 * Opens the system chooser for an email send intent built from native arguments, and reports to
 * native code when the launched activity completes. An attachment is first copied to external
 * storage. The copies are tracked in mTemporaryFiles and removed by clearTemporaryFiles: at once
 * when building the intent fails, or through a delayed cleanup after the activity returns.
 */
package com.obvavia.nativepeers;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;

import com.obvavia.Application;
import com.obvavia.CppObjectReference;
import com.obvavia.NativePeer;
import com.obvavia.TemporaryFilesCleaner;
import com.obvavia.io.FileUtil;
import com.obvavia.ui.Activity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MailComposer extends NativePeer implements Activity.OnActivityCompletedListener {
	protected final boolean NI_show(String[] recipients, String[] ccRecipients, String[] bccRecipients, String subject, String body, boolean isHtml, 
			Object[] attachments, Object[] attachmentFileNames) {
		try {
			Intent email = new Intent(Intent.ACTION_SEND);
			email.putExtra(Intent.EXTRA_EMAIL, recipients);
			email.putExtra(Intent.EXTRA_CC, ccRecipients);
			email.putExtra(Intent.EXTRA_BCC, bccRecipients);
			email.putExtra(Intent.EXTRA_SUBJECT, subject);
			if (isHtml) {
				// HTML bodies are converted to styled text before they are attached as the text
				// extra.
				email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
				email.setType("text/html");
			} else {
				email.putExtra(Intent.EXTRA_TEXT, body);
				email.setType("message/rfc822");
			}
			
			if (attachments != null && attachments.length > 0) {
				// Only the first attachment is used, and its name is read from the same index of
				// attachmentFileNames.
				String attachmentFile = (String)attachments[0];
				String attachmentFileName = (String)attachmentFileNames[0];
				if (attachmentFile != null) { 
					File file;
					if ((attachmentFileName != null) && (attachmentFileName.length() > 0)) {
						// Copy the file under the requested attachment name; the copy is deleted after use.
						File root = Environment.getExternalStorageDirectory();
						
						// A name such as "report" becomes <external root>/report.dat.
						file = new File(root + "/" + attachmentFileName + ".dat");
						// A name with path parts, such as "../x", resolves outside the root, fails
						// this check and makes the call return false.
						if (!isInsideDirectory(root, file))
							throw new IOException("Invalid attachment file name");
						FileUtil.copy(new File(attachmentFile), file);
					} else {
						file = FileUtil.createCopyOfFileInExternalStorage(attachmentFile);
					}
					
					mTemporaryFiles.add(file);
					email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				}
			}
			
			Intent chooserIntent = Intent.createChooser(email, "");
			Application.launchActivity(chooserIntent, 0, this);
			return true;
		} catch (Exception e) {
			clearTemporaryFiles(true);
			return false;
		}
	}
	
	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String base = directory.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/sdcard0" from matching a root of
		// "/sdcard".
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * With ok true the files are deleted at once. Otherwise they stay, and a cleanup after 30
	 * minutes is requested once per tracked file. Either way the list is emptied.
	 */
	private void clearTemporaryFiles(boolean ok) {
		for (File tempFile: mTemporaryFiles) {
			if (ok)
				tempFile.delete();
			else
				TemporaryFilesCleaner.cleanAfterMinutes(30);
		}
		
		mTemporaryFiles.clear();
	}
	
	public void onActivityCompleted(int requestCode, int resultCode, Intent data) {
		clearTemporaryFiles(false);
		_onCompleted(peer(), requestCode, resultCode);
	}
	
	private native void _onCompleted(long peer, int requestCode, int resultCode);

	private CppObjectReference mCppObject;
	private final ArrayList<File> mTemporaryFiles = new ArrayList<File>();
}
