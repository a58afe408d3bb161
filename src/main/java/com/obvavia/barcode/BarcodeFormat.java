package com.obvavia.barcode;

import com.obvavia.IntEnum;
import com.obvavia.StringUtil;

/**
 * <p>Barcode symbologies known to the OBVAVIA barcode scanners.
 * <p>Note: RSS_14, RSS_EXPANDED and UPC_EAN_EXTENSION use negative values.
 */
public enum BarcodeFormat implements IntEnum
{
	/**
	 * <p>Contains a RSS-14.
	 */
	RSS_14(-1),
	/**
	 * <p>Contains an RSS Expanded.
	 */
	RSS_EXPANDED(-2),
	/**
	 * <p>Contains a UPC/EAN Extension.
	 */
	UPC_EAN_EXTENSION(-3),
	/**
	 * Placeholder for an unrecognised format; fromBarcodeName falls back to it, and both scanner
	 * engines report it for symbols they cannot map.
	 */
	UNKNOWN(0),
	/**
	 * <p>Contains a UPC-A.
	 */
	UPC_A(1),
	/**
	 * <p>Contains a Codabar.
	 */
	CODABAR(2),
	/**
	 * <p>Contains an Interleaved 2 of 5.
	 */
	I2OF5(4),
	/**
	 * <p>Contains a Code 39.
	 */
	CODE_39(5),
	/**
	 * <p>Contains a Code 93.
	 */
	CODE_93(6),
	/**
	 * <p>Contains a Code 128.
	 */
	CODE_128(7),
	/**
	 * <p>Contains a 2-digit EAN supplement.
	 */
	EAN_2(11),
	/**
	 * <p>Contains a 5-digit EAN supplement.
	 */
	EAN_5(12),
	/**
	 * <p>Contains an EAN-8.
	 */
	EAN_8(13),
	/**
	 * <p>Contains an EAN-13.
	 */
	EAN_13(14),
	/**
	 * <p>Contains a GS1 Databar.
	 */
	DATABAR(16),
	/**
	 * <p>Contains an ITF.
	 */
	ITF(17),
	/**
	 * <p>Contains a PDF 417.
	 */
	PDF_417(28),
	/**
	 * <p>Contains a Data Matrix
	 */
	DATA_MATRIX(30),
	/**
	 * <p>Contains an Aztec code
	 */
	AZTEC(31),
	/**
	 * <p>Contains a QR code
	 */
	QR_CODE(32),
	/**
	 * <p>Contains a UPC-E.
	 */
	UPC_E(36),
	/**
	 * <p>Contains an ISBN-10
	 */
	ISBN10(54),
	/**
	 * <p>Contains an ISBN-13
	 */
	ISBN13(55),
	;

	/**
	 * The integer exposed through toInt(). Values are not contiguous, so it is not the ordinal.
	 */
	private final int mValue;

	@Override public final int toInt() {return mValue;}

	/**
	 * Linear search over all constants. Returns null, not UNKNOWN, when no constant has value v;
	 * fromInt(3) gives null, while fromInt(0) gives UNKNOWN.
	 */
	public static BarcodeFormat fromInt(int v)
	{
		for (BarcodeFormat t : BarcodeFormat.values()) {
			if (t.mValue == v) {
				return t;
			}
		}

		return null;
	}

	/**
	 * Maps a barcode name (case-insensitive, e.g. "upca", "code128", "qrcode") to its format.
	 * Unrecognised, null or empty names give {@link #UNKNOWN}.
	 */
	public static BarcodeFormat fromBarcodeName(String barcodeName)
	{
		// Default to unknown
		BarcodeFormat barcode = UNKNOWN;

		// Returns before any equalsIgnoreCase call, so a null name never reaches those calls.
		if (StringUtil.isNullOrEmpty(barcodeName, true)) {
			return barcode;
		}

		if (barcodeName.equalsIgnoreCase("upca")) {
			barcode = UPC_A;

		} else if (barcodeName.equalsIgnoreCase("codabar")) {
			barcode = CODABAR;

		} else if (barcodeName.equalsIgnoreCase("i2of5")) {
			barcode = I2OF5;

		} else if (barcodeName.equalsIgnoreCase("code39")) {
			barcode = CODE_39;

		} else if (barcodeName.equalsIgnoreCase("code93")) {
			barcode = CODE_93;

		} else if (barcodeName.equalsIgnoreCase("code128")) {
			barcode = CODE_128;

		} else if (barcodeName.equalsIgnoreCase("ean2")) {
			barcode = EAN_2;

		} else if (barcodeName.equalsIgnoreCase("ean5")) {
			barcode = EAN_5;

		} else if (barcodeName.equalsIgnoreCase("ean8")) {
			barcode = EAN_8;

		} else if (barcodeName.equalsIgnoreCase("ean13")) {
			barcode = EAN_13;

		} else if (barcodeName.equalsIgnoreCase("databar")) {
			barcode = DATABAR;

		} else if (barcodeName.equalsIgnoreCase("itf") || barcodeName.equalsIgnoreCase("itf14")) {
			barcode = ITF;

		} else if (barcodeName.equalsIgnoreCase("pdf417")) {
			barcode = PDF_417;

		} else if (barcodeName.equalsIgnoreCase("datamatrix")) {
			barcode = DATA_MATRIX;

		} else if (barcodeName.equalsIgnoreCase("aztec") || barcodeName.equalsIgnoreCase("aztek")) {
			barcode = AZTEC;

		} else if (barcodeName.equalsIgnoreCase("qrcode")) {
			barcode = QR_CODE;

		} else if (barcodeName.equalsIgnoreCase("upce")) {
			barcode = UPC_E;

		} else if (barcodeName.equalsIgnoreCase("isbn10")) {
			barcode = ISBN10;

		} else if (barcodeName.equalsIgnoreCase("isbn13")) {
			barcode = ISBN13;
		}

		// return what we've got (quite likely BarcodeFormat.UNKNOWN)
		return barcode;
	}

	/**
	 * Each constant passes its value here, and toInt() returns it unchanged.
	 */
	BarcodeFormat(int value) {mValue = value;}
}
