/*
 * Hands a file to another app, either to view it or to share it, through an intent carrying a
 * content URL from AppFilesContentProvider. A file outside the provider's root folder is first
 * copied there as a temporary file, and the listener deletes that copy when the launched activity
 * returns. The MIME type comes from the content type of the file name, and text files are also
 * attached as extra text. A missing path or a directory launches nothing, and any exception is
 * only printed.
 */
package com.obvavia.longrange.appfeatures;

import android.content.Intent;
import android.net.Uri;

import com.obvavia.Application;
import com.obvavia.StringUtil;
import com.obvavia.io.FileUtil;
import com.obvavia.io.PathUtil;
import com.obvavia.longrange.AppFilesContentProvider;
import com.obvavia.longrange.ApplicationFileSystem;
import com.obvavia.ui.Activity;

import java.io.File;

public class OpenDocumentFeature
{
    public static void NI_shareFile(String path) {
        launchIntent(Intent.ACTION_SEND, path);
    }

    public static void NI_openFile(String path) {
        launchIntent(Intent.ACTION_VIEW, path);
    }

    /**
     * Shared by NI_shareFile and NI_openFile; action is ACTION_SEND or ACTION_VIEW.
     */
    public static void launchIntent(String action, String path)
    {
        try {
            File file = new File(path);
            if (file.exists() && file.isFile()) {
                // A final array, so the anonymous completion listener can reach the temporary
                // copy; only slot 0 is filled here.
                final File tmpFile[] = { null, null };
                String url = null;
                String extraText = null;

                String rootFolder = AppFilesContentProvider.getAFSRootFolder();
                // A file under the root folder gets a URL from its path relative to that root,
                // without copying.
                if (path.startsWith(rootFolder)) {
                    // The file already resides in AFS
                    url = AppFilesContentProvider.getFileUrl(StringUtil.ensureDoesNotStartWith(path, rootFolder,true));
                }
                else {

                    // The file is not in AFS, so we need to copy it in AFS's temporary folder.
                    tmpFile[0] = FileUtil.createCopyAsTempFile(path, rootFolder, PathUtil.getExtension(path));
                    // The URL uses only the copy's bare file name, so it points at a file directly
                    // inside the root folder.
                    url = AppFilesContentProvider.getFileUrl(tmpFile[0].getName());
                }

                // The type is taken from the original file's name, not from the temporary copy.
                int contentType = ApplicationFileSystem.getContentTypeOfFileWithName(file.getName());
                String mimeType = "*/*";
                switch (contentType) {
                    case ApplicationFileSystem.ContentType.PICTURE:
                        mimeType = "image/*";
                        break;
                    case ApplicationFileSystem.ContentType.VIDEO:
                        mimeType = "video/*";
                        break;
                    case ApplicationFileSystem.ContentType.AUDIO:
                        mimeType = "audio/*";
                        break;
                    case ApplicationFileSystem.ContentType.TEXT:
                        mimeType = "text/plain";
                        // The whole text is read into memory and sent as EXTRA_TEXT alongside the
                        // stream.
                        extraText = FileUtil.readAllText(file.getAbsolutePath());
                        break;
                }

                Intent intent = new Intent(action);
                // VIEW sets the URL as data with the type; other actions set only the type and
                // rely on the EXTRA_STREAM added next.
                if (action == Intent.ACTION_VIEW)
                    intent.setDataAndType(Uri.parse(url), mimeType);
                else
                    intent.setType(mimeType);
                if (extraText != null)
                    intent.putExtra(Intent.EXTRA_TEXT, extraText);
                if (url != null)
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
                // Lets the receiving app read the content URL.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Activity.OnActivityCompletedListener listener = new Activity.OnActivityCompletedListener() {

                    @Override
                    public void onActivityCompleted(int requestCode, int resultCode, Intent data) {
                        // Delete the tmp file
                        for(File f : tmpFile)
                            if(f != null && f.exists())
                                f.delete();
                    }
                };
                // Request code 100; the listener runs when the activity returns and removes the
                // temporary copy if one was made.
                Application.launchActivity(intent, 100, listener);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
