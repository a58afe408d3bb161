// Stand-in for Google Mobile Vision's Barcode: only the members this app calls.
package com.google.android.gms.vision.barcode;

import android.graphics.Rect;

/**
 * A barcode found by BarcodeDetector. The format constants are bits, so they can be or-ed into
 * the mask given to BarcodeDetector.Builder.setBarcodeFormats.
 */
public class Barcode
{
	public static final int CODE_128 = 1;
	public static final int CODE_39 = 2;
	public static final int CODE_93 = 4;
	public static final int CODABAR = 8;
	public static final int DATA_MATRIX = 16;
	public static final int EAN_13 = 32;
	public static final int EAN_8 = 64;
	public static final int ITF = 128;
	public static final int QR_CODE = 256;
	public static final int UPC_A = 512;
	public static final int UPC_E = 1024;
	public static final int PDF417 = 2048;
	public static final int AZTEC = 4096;

	public int format;
	/**
	 * Mobile Vision also fills displayValue, valueFormat and corner points; only format and
	 * rawValue exist here.
	 */
	public String rawValue;
	private final Rect mBoundingBox;

	Barcode(int format, String rawValue, Rect boundingBox)
	{
		this.format = format;
		this.rawValue = rawValue;
		mBoundingBox = boundingBox;
	}

	/**
	 * In the frame's pixel coordinates.
	 */
	public Rect getBoundingBox()
	{
		return mBoundingBox;
	}
}
