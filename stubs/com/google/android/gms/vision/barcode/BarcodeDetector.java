// Stand-in for Google Mobile Vision's BarcodeDetector: only the members this app calls.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * Decodes the luminance plane of a frame with ZXing, limited to the formats of the mask. A mask of
 * 0 does not limit the formats.
 */
public class BarcodeDetector
{
	// Barcode format bits and the ZXing formats they stand for, index by index
	private static final int[] FORMATS = { Barcode.CODE_128, Barcode.CODE_39, Barcode.CODE_93, Barcode.CODABAR,
			Barcode.DATA_MATRIX, Barcode.EAN_13, Barcode.EAN_8, Barcode.ITF, Barcode.QR_CODE, Barcode.UPC_A,
			Barcode.UPC_E, Barcode.PDF417, Barcode.AZTEC };
	private static final BarcodeFormat[] ZXING_FORMATS = { BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
			BarcodeFormat.CODE_93, BarcodeFormat.CODABAR, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13,
			BarcodeFormat.EAN_8, BarcodeFormat.ITF, BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
			BarcodeFormat.PDF_417, BarcodeFormat.AZTEC };

	private final MultiFormatReader mReader = new MultiFormatReader();

	private BarcodeDetector(int formats)
	{
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (formats != 0)
		{
			ArrayList<BarcodeFormat> possibleFormats = new ArrayList<BarcodeFormat>();
			for (int i = 0; i < FORMATS.length; i++)
			{
				if ((formats & FORMATS[i]) != 0)
					possibleFormats.add(ZXING_FORMATS[i]);
			}
			hints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormats);
		}
		mReader.setHints(hints);
	}

	/**
	 * Holds at most one barcode (key 0): ZXing decodes one symbol per image.
	 */
	public SparseArray<Barcode> detect(Frame frame)
	{
		// Mobile Vision can report several barcodes in one frame, so a frame with two codes gives
		// only one here.
		SparseArray<Barcode> barcodes = new SparseArray<Barcode>();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame.getGrayscaleImageData(), frame.getWidth(), frame.getHeight(), 0, 0, frame.getWidth(), frame.getHeight(), false);
		try
		{
			Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			barcodes.put(0, new Barcode(toFormat(result.getBarcodeFormat()), result.getText(), boundingBox(result.getResultPoints())));
		}
		catch (ReaderException e)
		{
			// no barcode in this frame
		}
		finally
		{
			mReader.reset();
		}
		return barcodes;
	}

	/**
	 * ZXing keeps no native resources, so only the reader's state is dropped.
	 */
	public void release()
	{
		mReader.reset();
	}

	private static int toFormat(BarcodeFormat zxingFormat)
	{
		for (int i = 0; i < ZXING_FORMATS.length; i++)
		{
			if (ZXING_FORMATS[i] == zxingFormat)
				return FORMATS[i];
		}
		return 0;
	}

	/**
	 * The smallest rectangle holding all result points. A 1D code has its points on one scan
	 * line, so its box is as high as that line.
	 */
	private static Rect boundingBox(ResultPoint[] points)
	{
		Rect box = new Rect();
		if (points == null)
			return box;

		boolean first = true;
		for (ResultPoint point : points)
		{
			if (point == null)
				continue;
			int x = Math.round(point.getX());
			int y = Math.round(point.getY());
			if (first)
				box.set(x, y, x, y);
			else
				box.union(x, y);
			first = false;
		}
		return box;
	}

	public static class Builder
	{
		private int mFormats;

		public Builder(Context context)
		{
		}

		public Builder setBarcodeFormats(int formats)
		{
			mFormats = formats;
			return this;
		}

		public BarcodeDetector build()
		{
			return new BarcodeDetector(mFormats);
		}
	}
}
