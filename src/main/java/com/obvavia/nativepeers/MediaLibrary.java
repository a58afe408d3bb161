/*
 * Copies a file into the shared Pictures or Movies directory under its own name and asks the media
 * scanner to index the copy. Failures are printed and swallowed, so native callers get no result.
 */
package com.obvavia.nativepeers;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.obvavia.Application;
import com.obvavia.NativePeer;
import com.obvavia.io.FileUtil;

import java.io.File;

public class MediaLibrary extends NativePeer {
	/* media library peer protocol */
	protected void NI_copyToPhotoLibrary(String fileName) {
		File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		copyTo(new File(fileName), directory);
	}
	
	protected void NI_copyToVideoLibrary(String fileName) {
		File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		copyTo(new File(fileName), directory);
	}
	
	private void copyTo(File file, File directory) {
		try {
			// If the directory is missing and cannot be created, nothing is copied.
			if (directory != null && (directory.exists() || directory.mkdirs())) {
				String name = file.getName();
				File destination = new File(directory, name);
				Uri uri = Uri.fromFile(destination);
				
				// A file of the same name is replaced, and its entry in the MediaStore images
				// table is removed first, for videos as well as pictures.
				if (destination.exists()) {
					destination.delete();
					ContentResolver contentResolver = Application.getAppContext().getContentResolver();
					contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[] { destination.getAbsolutePath() });
				}
				
				FileUtil.copy(file, destination);
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);  
				intent.setData(uri);
				Application.getAppContext().sendBroadcast(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
