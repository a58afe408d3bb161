package com.obvavia.barcode;

import com.obvavia.longrange.NVZBarScanner;

/**
 * A barcode scanner engine based on the native ZBar barcode scanner.
 */
public class BarcodeScannerEngine_Zbar implements IBarcodeScannerEngine
{
	// The peer scanner object
	private long mZBarScannerPeer;

	// The peer image object
	private long mZBarImagePeer;

	@Override
	public void init()
	{
		// The scanner peer is created here. setBarcodeSymbol uses it, so init must run before any
		// symbol is enabled.
		mZBarScannerPeer = NVZBarScanner.scannerCreate();
		// Starts with every symbol off, so only the formats enabled afterwards are decoded.
		NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, NVZBarScanner.ZBAR_NONE, false); // disable all formats
	} // init

	@Override
	public void destroy()
	{
		// Zero means the peer was never created. The fields are not reset, so destroy must not be
		// called twice.
		if (mZBarScannerPeer != 0)
		{
			NVZBarScanner.scannerDestroy(mZBarScannerPeer);
		}
		if (mZBarImagePeer != 0)
		{
			NVZBarScanner.imageDestroy(mZBarImagePeer);
		}
	} // destroy

	@Override
	public void setBarcodeSymbol(BarcodeFormat format, boolean enabled)
	{
		switch (format)
		{
			case CODE_128:

			NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, NVZBarScanner.ZBAR_CODE128, enabled);
			break;

			case CODE_39:

			NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, NVZBarScanner.ZBAR_CODE39, enabled);
			break;

			case CODE_93:

			NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, NVZBarScanner.ZBAR_CODE93, enabled);
			break;

			case CODABAR:

			NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, NVZBarScanner.ZBAR_CODABAR, enabled);
			break;

			// No ZBar symbol is enabled for DATA_MATRIX or AZTEC, so those requests are ignored.
			case DATA_MATRIX:
			break;

			case EAN_13:

			NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, NVZBarScanner.ZBAR_EAN13, enabled);
			break;

			case EAN_8:

			NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, NVZBarScanner.ZBAR_EAN8, enabled);
			break;

			case ITF:

			NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, NVZBarScanner.ZBAR_I25, enabled);
			break;

			case QR_CODE:

			NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, NVZBarScanner.ZBAR_QRCODE, enabled);
			break;

			case UPC_A:

			// UPC_A turns symbol 13 on or off as well as 12, so this also affects EAN_13.
			NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, NVZBarScanner.ZBAR_EAN13, enabled);
			NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, NVZBarScanner.ZBAR_UPCA, enabled);
			break;

			case UPC_E:

			NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, NVZBarScanner.ZBAR_UPCE, enabled);
			break;

			case PDF_417:

			NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, NVZBarScanner.ZBAR_PDF417, enabled);
			break;

			case ISBN10:

			NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, NVZBarScanner.ZBAR_ISBN10, enabled);
			break;

			case ISBN13:

			NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, NVZBarScanner.ZBAR_ISBN13, enabled);
			break;

			case EAN_2:

			NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, NVZBarScanner.ZBAR_EAN2, enabled);
			break;

			case EAN_5:

			NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, NVZBarScanner.ZBAR_EAN5, enabled);
			break;

			// I2OF5 and ITF both use symbol 25, so either one switches the other too.
			case I2OF5:

			NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, NVZBarScanner.ZBAR_I25, enabled);
			break;

			// DATABAR covers two ZBar symbols, and both follow the same enabled flag.
			case DATABAR:

			NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, NVZBarScanner.ZBAR_DATABAR, enabled);
			NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, NVZBarScanner.ZBAR_DATABAR_EXP, enabled);
			break;

			case AZTEC:
			break;


			default:
			break;


		}

	} // setBarcodeSymbol

	@Override
	public BarcodeScanResult scanImage(
	byte data[],
	int imageWidth,
	int imageHeight,
	int scanLeft,
	int scanTop,
	int scanWidth,
	int scanHeight)
	{
		// For a result, if it is not null we are successful. If it is null then no result has been decoded (it isn't nasty except that
		// it also isn't an error. We could be waiting for more frames.)
		BarcodeScanResult scanResult = null;

		// For a first usage, create the image peer.
		if (mZBarImagePeer == 0)
		{
			// The image peer is created once and reused. Its size and crop are reset on every
			// call.
			mZBarImagePeer = NVZBarScanner.imageCreateY800Image();
		}
		NVZBarScanner.imageSetSize(mZBarImagePeer, imageWidth, imageHeight);
		// Decoding is limited to this crop rectangle within the image.
		NVZBarScanner.imageSetCrop(mZBarImagePeer, scanLeft, scanTop, scanWidth, scanHeight);

		// Call the scanner. Save the symbol details
		// The returned value is a string in the form "<data>;<symbol id>".
		String scannerAuxInfo = null;
		String scannerResults = null;
		int symbolDecoded = -1;
		// Null means no symbol was decoded in this frame.
		scannerAuxInfo = NVZBarScanner.scannerScanY800Image(mZBarScannerPeer, mZBarImagePeer, data);
		if (scannerAuxInfo != null)
		{
			String[] brokenDown = scannerAuxInfo.split(";(?=[^;]*$)");
			// Any result without exactly two parts is treated as no decode. Only the last ';'
			// separates, so data that itself contains ';' is kept whole.
			if (brokenDown.length == 2)
			{
				scannerResults = brokenDown[0];
				// Throws NumberFormatException if the text after ';' is not an integer.
				symbolDecoded = Integer.parseInt(brokenDown[1]);
			}
		}

		if (scannerResults != null)
		{
			// Translate symbol IDs to OBVAVIA barcode formats.
			BarcodeFormat foundFmt = BarcodeFormat.UNKNOWN;
			// Symbol ids with no branch below stay UNKNOWN, but the data is still returned.
			if (symbolDecoded == NVZBarScanner.ZBAR_UPCA)
			{
				foundFmt = BarcodeFormat.UPC_A;
			}
			else if (symbolDecoded == NVZBarScanner.ZBAR_UPCE)
			{
				foundFmt = BarcodeFormat.UPC_E;
			}
			else if (symbolDecoded == NVZBarScanner.ZBAR_CODABAR)
			{
				foundFmt = BarcodeFormat.CODABAR;
			}
			else if (symbolDecoded == NVZBarScanner.ZBAR_CODE39)
			{
				foundFmt = BarcodeFormat.CODE_39;
			}
			else if (symbolDecoded == NVZBarScanner.ZBAR_CODE93)
			{
				foundFmt = BarcodeFormat.CODE_93;
			}
			else if (symbolDecoded == NVZBarScanner.ZBAR_CODE128)
			{
				foundFmt = BarcodeFormat.CODE_128;
			}
			else if (symbolDecoded == NVZBarScanner.ZBAR_EAN8)
			{
				foundFmt = BarcodeFormat.EAN_8;
			}
			else if (symbolDecoded == NVZBarScanner.ZBAR_EAN13)
			{
				foundFmt = BarcodeFormat.EAN_13;
			}
			else if (symbolDecoded == NVZBarScanner.ZBAR_I25)
			{
				foundFmt = BarcodeFormat.ITF;
			}
			else if (symbolDecoded == NVZBarScanner.ZBAR_PDF417)
			{
				foundFmt = BarcodeFormat.PDF_417;
			}
			else if (symbolDecoded == NVZBarScanner.ZBAR_QRCODE)
			{
				foundFmt = BarcodeFormat.QR_CODE;
			}
			else if (symbolDecoded == NVZBarScanner.ZBAR_EAN2)
			{
				foundFmt = BarcodeFormat.EAN_2;
			}
			else if (symbolDecoded == NVZBarScanner.ZBAR_EAN5)
			{
				foundFmt = BarcodeFormat.EAN_5;
			}
			else if (symbolDecoded == NVZBarScanner.ZBAR_ISBN10)
			{
				foundFmt = BarcodeFormat.ISBN10;
			}
			else if (symbolDecoded == NVZBarScanner.ZBAR_ISBN13)
			{
				foundFmt = BarcodeFormat.ISBN13;
			}
			else if (symbolDecoded == NVZBarScanner.ZBAR_I25)
			{
				foundFmt = BarcodeFormat.I2OF5;
			}
			else if (symbolDecoded == NVZBarScanner.ZBAR_DATABAR || symbolDecoded == NVZBarScanner.ZBAR_DATABAR_EXP)
			{
				// Either DATABAR symbol id reports DATABAR.
				foundFmt = BarcodeFormat.DATABAR;
			}

			// The second argument is always null from this engine.
			scanResult = new BarcodeScanResult(scannerResults, null, foundFmt);
		}

		// Finally return the result if we have one (or the null that says we don't)
		return scanResult;
	} // scanImage

}; // BarcodeScannerEngine_Zbar
