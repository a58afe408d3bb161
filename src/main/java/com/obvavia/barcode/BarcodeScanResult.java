package com.obvavia.barcode;

/**
 * <p>The result of one barcode read: the decoded text, the raw bytes if the reader has them, the
 * symbology and the time of the read.
 * <p>The raw bytes and the format may be null. A manual entry has no format.
 */
public class BarcodeScanResult
{
	// The decoded text
	private final String mText;

	// The raw bytes of the barcode, or null
	private final byte[] mRawBytes;

	// The symbology, or null when unknown
	private final BarcodeFormat mBarcodeFormat;

	// Time of the read, in milliseconds since the epoch
	private final long mTimestamp;

	/**
	 * The time of the read is taken as now.
	 */
	public BarcodeScanResult(String text, byte[] rawBytes, BarcodeFormat format)
	{
		this(text, rawBytes, format, System.currentTimeMillis());
	}

	/**
	 * Keeps the timestamp as given, so a result can carry the time of a read made earlier.
	 */
	public BarcodeScanResult(String text, byte[] rawBytes, BarcodeFormat format, long timestamp)
	{
		mText = text;
		// The array is stored as passed, not copied, so later changes by the caller show through.
		mRawBytes = rawBytes;
		mBarcodeFormat = format;
		mTimestamp = timestamp;
	}

	/**
	 * <p>Get the decoded text.
	 */
	public String getText()
	{
		return mText;
	}

	/**
	 * <p>Get the symbology of the barcode; null for a manual entry.
	 */
	public BarcodeFormat getBarcodeFormat()
	{
		return mBarcodeFormat;
	}

}; // BarcodeScanResult
