package com.obvavia.longrange.forms;

import android.graphics.Bitmap;

import com.obvavia.longrange.ImageScalingInfo;
import com.obvavia.longrange.Length;
import com.obvavia.longrange.LengthUnitType;

import java.nio.ByteBuffer;

/**
 * How a new picture is to be stored: its scaling, its file format, and whether a thumbnail is made
 * and at what scaling.
 * <p>
 * Buffer layout read by {@link #fromByteBuffer(ByteBuffer)}, 104 bytes in the buffer's own byte
 * order:
 * <ol>
 * <li>scaling: an ImageScalingInfo, 48 bytes (four Lengths, each a long in hundredths and an int
 * unit, in the order portrait width, portrait height, landscape width, landscape height)</li>
 * <li>image format: an int, 0 = JPEG, 1 = PNG</li>
 * <li>create thumbnail: an int, nonzero = true</li>
 * <li>thumbnail scaling: an ImageScalingInfo, 48 bytes, laid out as the scaling</li>
 * </ol>
 */
public class NewImageInfo {

	private static final int IMAGEFORMAT_PNG = 1;

	private final ImageScalingInfo mScaling;
	private final Bitmap.CompressFormat mImageFormat;
	private final boolean mCreateThumbnail;
	private final ImageScalingInfo mThumbnailScaling;

	private NewImageInfo(ImageScalingInfo scaling, Bitmap.CompressFormat imageFormat,
			boolean createThumbnail, ImageScalingInfo thumbnailScaling) {
		mScaling = scaling;
		mImageFormat = imageFormat;
		mCreateThumbnail = createThumbnail;
		mThumbnailScaling = thumbnailScaling;
	}

	public static NewImageInfo fromByteBuffer(ByteBuffer buffer) {
		// The reads must follow the layout order; together they advance the buffer by 48 + 4 + 4 +
		// 48 = 104 bytes.
		ImageScalingInfo scaling = ImageScalingInfo.fromByteBuffer(buffer);
		// Any value other than 1, unknown ones included, reads as JPEG.
		Bitmap.CompressFormat imageFormat = buffer.getInt() == IMAGEFORMAT_PNG ? Bitmap.CompressFormat.PNG
				: Bitmap.CompressFormat.JPEG;
		// Any nonzero int counts as true, 2 as well as 1.
		boolean createThumbnail = buffer.getInt() != 0;
		// Read even when no thumbnail is wanted, so the buffer always advances by the full layout.
		ImageScalingInfo thumbnailScaling = ImageScalingInfo.fromByteBuffer(buffer);

		return new NewImageInfo(scaling, imageFormat, createThumbnail, thumbnailScaling);
	}

	/**
	 * Each value is a percentage of the taken picture's size; no thumbnail is made.
	 */
	public static NewImageInfo fromImageScalePercentageAndFmt(double portraitWidth, double portraitHeight,
			double landscapeWidth, double landscapeHeight, Bitmap.CompressFormat imageFormat) {
		// Each side and orientation gets its own percentage, so portrait and landscape may be
		// scaled differently.
		ImageScalingInfo scaling = new ImageScalingInfo(
				new Length(portraitWidth, LengthUnitType.PERCENTAGE),
				new Length(portraitHeight, LengthUnitType.PERCENTAGE),
				new Length(landscapeWidth, LengthUnitType.PERCENTAGE),
				new Length(landscapeHeight, LengthUnitType.PERCENTAGE));

		return new NewImageInfo(scaling, imageFormat, false, null);
	}

	/**
	 * No thumbnail is made.
	 */
	public static NewImageInfo fromImageScalingInfoAndFmt(ImageScalingInfo scaling, Bitmap.CompressFormat imageFormat) {
		return new NewImageInfo(scaling, imageFormat, false, null);
	}

	public ImageScalingInfo getScaling() {
		return mScaling;
	}

	public Bitmap.CompressFormat getImageFormat() {
		return mImageFormat;
	}

	public boolean getCreateThumbnail() {
		return mCreateThumbnail;
	}

	/**
	 * Null when the info was not read from a buffer.
	 */
	public ImageScalingInfo getThumbnailScaling() {
		return mThumbnailScaling;
	}
}
