package com.obvavia.barcode;

import android.graphics.ImageFormat;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.obvavia.Application;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * A barcode scanner engine based on the Google Mobile Vision API.
 */
public class BarcodeScannerEngine_Google implements IBarcodeScannerEngine
{
	// Barcode detector for Google
	private BarcodeDetector mDetector;

	// The collection of enabled formats from the symbols enabled/disabled via the
	// public API.
	private ArrayList<Integer> mEnabledFmts = new ArrayList<Integer>();

	/**
	 * The detector is built lazily in scanImage, so nothing is set up here.
	 */
	@Override
	public void init()
	{

	} // init

	@Override
	public void destroy()
	{
		// The detector exists only after the first scanImage call, so destroy may run without one.
		if (mDetector != null)
		{
			mDetector.release();
		}
	} // destroy

	@Override
	public void setBarcodeSymbol(BarcodeFormat format, boolean enabled)
	{
		// Convert from a OBVAVIA format to a Google format bit; -1 means not supported.
		int mask = -1;
		// Formats with no Google equivalent keep mask -1, and the check below ignores them.
		switch (format)
		{
			case CODE_128:

			mask = Barcode.CODE_128;
			break;

			case CODE_39:

			mask = Barcode.CODE_39;
			break;

			case CODE_93:

			mask = Barcode.CODE_93;
			break;

			case CODABAR:

			mask = Barcode.CODABAR;
			break;

			case DATA_MATRIX:

			mask = Barcode.DATA_MATRIX;
			break;

			case EAN_13:

			mask = Barcode.EAN_13;
			break;

			case EAN_8:

			mask = Barcode.EAN_8;
			break;

			case ITF:

			mask = Barcode.ITF;
			break;

			case QR_CODE:

			mask = Barcode.QR_CODE;
			break;

			case UPC_A:

			mask = Barcode.UPC_A;
			break;

			case UPC_E:

			mask = Barcode.UPC_E;
			break;

			case PDF_417:

			mask = Barcode.PDF417;
			break;

			case AZTEC:

			mask = Barcode.AZTEC;
			break;

			default:
			break;
		}

		// A mask greater than zero represents a supported format. Process those things.
		if (mask > 0)
		{
			// if we were told to enable a barcode format then add it into our collection.
			if (enabled)
			{
				// Enabling the same format twice adds it twice. One disable removes only one copy,
				// so the format stays in the list and its bit stays set.
				mEnabledFmts.add(mask);
			}
			else
			{
				// If we are asked to unset the barcode ...
				mEnabledFmts.remove(Integer.valueOf(mask));
			}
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

		// On the first scan, create the Google barcode detector from the formats enabled so far.
		if (mDetector == null)
		{
			// The detector is built once, from the formats enabled so far. Formats changed after
			// the first scan do not change it. An empty list gives a mask of 0.
			int formatMask = 0;
			for (Integer fmt : mEnabledFmts)
			{
				formatMask |= fmt;
			}
			mDetector = new BarcodeDetector.Builder(Application.getAppContext()).setBarcodeFormats(formatMask).build();

		}

		// Now we can do our barcode scan and think about the results.
		// Call our detector with the data we were supplied.
		Frame frame = new Frame.Builder().setImageData(ByteBuffer.wrap(data), imageWidth, imageHeight, ImageFormat.NV21).build();
		// The frame wraps the caller's buffer as NV21, so data must hold a full NV21 image of
		// imageWidth x imageHeight.
		SparseArray<Barcode> barcodes = mDetector.detect(frame);

		// We are not particularly interested in the whole array. We just want to return a single string in the
		// result. So pick the first barcode inside the scan area.
		Barcode firstBarcode = null;

		if (barcodes != null && barcodes.size() > 0)
		{
			// Get the first barcode that lies in the scan area and assume that is the one we want.
			for (int i = 0; i < barcodes.size(); i++)
			{
				// Candidates are checked in SparseArray order, and the first one that passes the
				// area test wins.
				firstBarcode = barcodes.valueAt(i);
				boolean is2D = false;
				switch (firstBarcode.format)
				{
					case Barcode.DATA_MATRIX:
					case Barcode.QR_CODE:
					case Barcode.PDF417:
					case Barcode.AZTEC:
					// There is no break, but the next label is default, which only breaks, so the
					// fall-through has no effect.
					is2D = true;

					default:
					break;

				}
				// Look to see if the barcode we detected is in our frame.
				int l = firstBarcode.getBoundingBox().left, t = firstBarcode.getBoundingBox().top;
				int r = firstBarcode.getBoundingBox().right, b = firstBarcode.getBoundingBox().bottom;
				// A barcode wholly inside the scan rectangle always passes. A 1D barcode may also
				// pass when it fits along its long axis and crosses the area on the other axis.
				// For example, with area left 100 and width 200, a horizontal code at l=120, r=280
				// passes if its top or bottom lies inside the vertical span, or if it spans the
				// whole of it.
				if (
				(l >= scanLeft && t >= scanTop && r <= scanLeft + scanWidth && b <= scanTop + scanHeight)
				// If 1D then check for soft borders ...
				||
				(
				!is2D && (firstBarcode.getBoundingBox().width() > firstBarcode.getBoundingBox().height() ?
				// Horizontal orientation: must fit horizontally and overlap the scan area vertically
				(l >= scanLeft && r <= scanLeft + scanWidth && ((t <= scanTop && b >= scanTop + scanHeight)
				|| (t >= scanTop && t <= scanTop + scanHeight)
				|| (b >= scanTop && b <= scanTop + scanHeight))) :
				// Vertical orientation: must fit vertically and overlap the scan area horizontally
				(t >= scanTop && b <= scanTop + scanHeight && ((l <= scanLeft && r >= scanLeft + scanWidth)
				|| (l >= scanLeft && l <= scanLeft + scanWidth)
				|| (r >= scanLeft && r <= scanLeft + scanWidth)))
				)
				)
				)
				{
					// Leaves the loop with firstBarcode still set to the accepted candidate.
					break;
				}

				// Cleared so that a candidate outside the area is not returned when none passes.
				firstBarcode = null;
			}
		}

		// A detected barcode with no raw value gives no result, the same as a frame with no
		// barcode.
		if (firstBarcode != null && firstBarcode.rawValue != null)
		{
			// Google formats with no case below are reported as UNKNOWN, not dropped.
			BarcodeFormat format = BarcodeFormat.UNKNOWN;
			switch (firstBarcode.format)
			{
				case Barcode.AZTEC:
				format = BarcodeFormat.AZTEC;
				break;


				case Barcode.CODE_128:
				format = BarcodeFormat.CODE_128;
				break;


				case Barcode.CODE_39:
				format = BarcodeFormat.CODE_39;
				break;


				case Barcode.CODE_93:
				format = BarcodeFormat.CODE_93;
				break;


				case Barcode.CODABAR:
				format = BarcodeFormat.CODABAR;
				break;


				case Barcode.DATA_MATRIX:
				format = BarcodeFormat.DATA_MATRIX;
				break;


				case Barcode.EAN_13:
				format = BarcodeFormat.EAN_13;
				break;


				case Barcode.EAN_8:
				format = BarcodeFormat.EAN_8;
				break;


				case Barcode.ITF:
				format = BarcodeFormat.ITF;
				break;


				case Barcode.QR_CODE:
				format = BarcodeFormat.QR_CODE;
				break;


				case Barcode.UPC_A:
				format = BarcodeFormat.UPC_A;
				break;


				case Barcode.UPC_E:
				format = BarcodeFormat.UPC_E;
				break;


				case Barcode.PDF417:
				format = BarcodeFormat.PDF_417;
				break;


				default:
				break;


			}

			// The second argument is always null from this engine.
			scanResult = new BarcodeScanResult(firstBarcode.rawValue, null, format);
		}

		// Finally return the result if we have one (or the null that says we don't)
		return scanResult;
	} // scanImage

}; // BarcodeScannerEngine_Google
