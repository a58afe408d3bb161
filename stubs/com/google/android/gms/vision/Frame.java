// Stand-in for Google Mobile Vision's Frame: only the members this app calls.
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

/**
 * An image for a detector. Only the luminance (Y) plane is kept: it is the first width * height
 * bytes of the NV21 data the app passes.
 */
public final class Frame
{
	private byte[] mGrayscale;
	private int mWidth;
	private int mHeight;

	private Frame()
	{
	}

	public byte[] getGrayscaleImageData()
	{
		return mGrayscale;
	}

	public int getWidth()
	{
		return mWidth;
	}

	public int getHeight()
	{
		return mHeight;
	}

	public static class Builder
	{
		private final Frame mFrame = new Frame();

		/**
		 * The format is one whose data starts with the Y plane (the app passes ImageFormat.NV21).
		 */
		public Builder setImageData(ByteBuffer data, int width, int height, int format)
		{
			// The format goes unchecked here; Mobile Vision throws for any but NV16, NV21 and
			// YV12.
			byte[] grayscale = new byte[width * height];
			ByteBuffer source = data.duplicate();
			source.rewind();
			source.get(grayscale);
			mFrame.mGrayscale = grayscale;
			mFrame.mWidth = width;
			mFrame.mHeight = height;
			return this;
		}

		public Frame build()
		{
			return mFrame;
		}
	}
}
