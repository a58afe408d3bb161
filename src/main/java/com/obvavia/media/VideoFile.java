/*
 * Makes a still image from a video by taking a micro-kind thumbnail, optionally rescaling it and
 * writing it as JPEG or PNG at quality 100. Returns whether the file was written.
 */
package com.obvavia.media;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Images.Thumbnails;

import com.obvavia.drawing.BitmapUtil;

public class VideoFile {
	
	protected static boolean NI_createThumbnailImage(String videoFile,
			String imageFile, int width, int height, boolean isJPG) {
		if (videoFile == null || imageFile == null) {
			return false;
		}

		boolean success = false;
		try {
			Bitmap img = ThumbnailUtils.createVideoThumbnail(videoFile,
					Thumbnails.MICRO_KIND);
			if (img != null) {

				// Scaling happens only when both sizes are positive; otherwise the thumbnail keeps
				// its own size. Any exception makes the result false.
				if (width > 0 && height > 0) {
					img = Bitmap.createScaledBitmap(img, width, height, false);
				}

				if (img != null) {
					CompressFormat format = isJPG ? CompressFormat.JPEG
							: CompressFormat.PNG;
					BitmapUtil.saveBitmapToFile(img, imageFile, 100, format);
					img.recycle();
					success = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;
	}
}
