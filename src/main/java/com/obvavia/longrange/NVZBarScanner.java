/*
 * Symbol-type codes and native calls for a barcode scanner that reads Y800 image frames. An image
 * handle is created, sized and optionally cropped, and a scanner handle is created and told which
 * symbol types to enable. scannerScanY800Image then takes both handles plus the frame bytes and
 * returns the decoded result as a String. Both handles are longs and each kind has its own destroy
 * call.
 */
package com.obvavia.longrange;

public class NVZBarScanner
{
	/**
	 * These codes are passed as symbolType to scannerEnableSymbol; their values are not
	 * contiguous, so they cannot serve as array indices or be iterated as a range.
	 */
	public static final int ZBAR_PARTIAL = 1;
	public static final int ZBAR_NONE = 0;
	public static final int ZBAR_PDF417 = 57; // Portable Data File
	public static final int ZBAR_DATABAR_EXP = 35; // expanded GS1 DataBar
	public static final int ZBAR_DATABAR = 34; // GS1 DataBar
	public static final int ZBAR_COMPOSITE = 15; // Combined symbology - 2D and 1D components
	public static final int ZBAR_ISBN13 = 14; // EAN 13 ISBN
	public static final int ZBAR_EAN13 = 13; // International Article Number
	public static final int ZBAR_ISBN10 = 10;
	public static final int ZBAR_UPCE = 9;
	public static final int ZBAR_EAN8 = 8;
	public static final int ZBAR_UPCA = 12;
	public static final int ZBAR_EAN5 = 5; // EAN 5 Supplements
	public static final int ZBAR_EAN2 = 2; // EAN 2 Supplements
	public static final int ZBAR_CODE39 = 39; // Code 39
	public static final int ZBAR_CODABAR = 38; // Codabar (NW-7)
	public static final int ZBAR_CODE93 = 93; // Code 93
	public static final int ZBAR_CODE128 = 128; // Code 128
	public static final int ZBAR_I25 = 25; // Interleaved Two of Five
	public static final int ZBAR_QRCODE = 64;

	public static native long imageCreateY800Image();

	public static native void imageDestroy(long nativeInstance);

	public static native void imageSetCrop(long nativeInstance, int x, int y, int width, int height);

	public static native void imageSetSize(long nativeInstance, int width, int height);

	public static native long scannerCreate();

	public static native void scannerDestroy(long nativeInstance);

	public static native void scannerEnableSymbol(long nativeInstance, int symbolType, boolean enable);

	public static native String scannerScanY800Image(long nativeInstance, long zBarImage, byte[] frameData);
}
