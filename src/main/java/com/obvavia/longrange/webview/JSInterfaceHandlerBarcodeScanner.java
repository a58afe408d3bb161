/*
 * Handles page requests to scan barcodes. execute reads options from the raw params and, for the
 * method "scan", builds and presents a BarcodeScannerViewController on the main thread. Once the
 * scan starts, the internal listener collects the texts that are read. On finish it replies with a
 * single value, a list or a cancellation. mScanner is set only while a scan is running, and it
 * blocks a second start on the same handler.
 */
package com.obvavia.longrange.webview;

import com.obvavia.Application;
import com.obvavia.Log;
import com.obvavia.barcode.BarcodeFormat;
import com.obvavia.barcode.BarcodeScanResult;
import com.obvavia.barcode.BarcodeScanner;
import com.obvavia.barcode.BarcodeScannerViewController;
import com.obvavia.longrange.forms.LRWebView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSInterfaceHandlerBarcodeScanner extends JSInterfaceHandler {

	private boolean mMultipleEntries;
	private boolean mAllowDuplicates;
	private String mBarcodeTypes;
	private String mScannerEngine;
	private String mCameraPosition;
	private boolean mFlashOn;
	private int mViewfinderWidth;
	private int mViewfinderHeight;

	private final InternalListener mInternalListener;
	private ArrayList<String> mBarcodeEntries;
	private BarcodeScanner mScanner;

	/**
	 * Default for barcodeTypes, used when that option is absent.
	 */
	private final String SUPPORTED_BARCODE_FORMATS = "upca,code39,code128,qrcode,itf14,ean,codebar";

	public JSInterfaceHandlerBarcodeScanner(LRWebView owner) {
		super(owner);
		mInternalListener = new InternalListener();
	}

	public void getOptions() {
		try	{
			// Empty params, or the literal string "undefined", are treated as an empty object,
			// which gives all the defaults below.
			mOptions = new JSONObject(mParams.isEmpty() || mParams.equals("undefined") ? "{}" : mParams);
		} catch (JSONException e) {
			// A null type list tells execute to stop after the failure reply.
			mBarcodeTypes = null;
			sendFail(e.getMessage());
			return;
		}

		mMultipleEntries = mOptions.optBoolean("multipleEntries", false);
		mAllowDuplicates = mOptions.optBoolean("allowDuplicates", false);
		mBarcodeTypes = mOptions.optString("barcodeTypes", SUPPORTED_BARCODE_FORMATS);
		mScannerEngine = mOptions.optString("scannerEngine", "default");
		mCameraPosition = mOptions.optString("cameraPosition", "default");
		mFlashOn = mOptions.optBoolean("flashOn", false);
		mViewfinderWidth = mOptions.optInt("viewfinderWidth", -1);
		mViewfinderHeight = mOptions.optInt("viewfinderHeight", -1);
	}

	@Override
	public void execute() {
		getOptions();
		if (mBarcodeTypes == null)
			return;
		if (mMethod.equals("scan")) {
			Application.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					// Only "google" selects the alternative engine and only "front" selects the
					// front camera, both compared case-insensitively. Other values keep the
					// defaults.
					BarcodeScannerViewController scanner = new BarcodeScannerViewController(
							(mScannerEngine != null && mScannerEngine.equalsIgnoreCase("google")),
							(mCameraPosition != null && mCameraPosition.equalsIgnoreCase("front")),
							mFlashOn);
					scanner.setMultipleScan(mMultipleEntries);
					scanner.setViewfinderSize(mViewfinderWidth, mViewfinderHeight);
					presentScanner(scanner);
				}
			}, false);
		}
	}

	private boolean canStartScan() {
		return mScanner == null;
	}

	private void presentScanner(final BarcodeScanner scanner) {
		mBarcodeEntries = new ArrayList<>();
		if (canStartScan()) {
			// A false from startScan is reported as a cancellation. The listener and decode
			// formats are applied only after a successful start.
			if (scanner.startScan()) {
				scanStarted(scanner);
			} else {
				sendCancelled();
			}
		}
	}

	private void scanStarted(BarcodeScanner scanner) {
		mScanner = scanner;
		mScanner.setListener(mInternalListener);
		mScanner.setDecodeFormats(getEnabledBarcodeFormatsInModel());
	}

	private void scanEnded() {
		mScanner = null;
	}

	private BarcodeFormat[] getEnabledBarcodeFormatsInModel() {
		ArrayList<BarcodeFormat> barcodeFormatList = new ArrayList<>();
		// Names are split on commas without trimming, and unknown names are dropped. If none
		// survive, UPC_A is used, so "foo,bar" gives just UPC_A when both names map to UNKNOWN.
		for (String barcodeType : Arrays.asList(mBarcodeTypes.split(","))) {
			BarcodeFormat type = BarcodeFormat.fromBarcodeName(barcodeType);
			if (type != BarcodeFormat.UNKNOWN)
				barcodeFormatList.add(type);
		}
		if (barcodeFormatList.size() == 0)
			barcodeFormatList.add(BarcodeFormat.UPC_A);
		return barcodeFormatList.toArray(new BarcodeFormat[barcodeFormatList.size()]);
	}

	private class InternalListener implements BarcodeScanner.Listener {

		@Override
		public void onRead(BarcodeScanner scanner, BarcodeScanResult result, String message) {
			if (result != null) {
				String entry = result.getText();
				// With duplicates off, a repeated text is skipped but still stops a single-entry
				// scan.
				if (mAllowDuplicates)
					mBarcodeEntries.add(entry);
				else if (!mBarcodeEntries.contains(entry))
					mBarcodeEntries.add(entry);

				if (!mMultipleEntries)
					scanner.stopScan();
			}
		}

		@Override
		public void onFinished(BarcodeScanner scanner) {
			scanEnded();
			try {
				if (mBarcodeEntries.size() == 0)
					sendCancelled();
				else {
					// One read in single mode gives value as a string and values as "". Otherwise
					// value is "" and values is an array, even for a single read in multiple mode.
					if (mBarcodeEntries.size() == 1 && !mMultipleEntries) {
						mResult.put("value", mBarcodeEntries.get(0));
						mResult.put("values", "");
					} else {
						mResult.put("value", "");
						mResult.put("values", new JSONArray(mBarcodeEntries));
					}
					sendSuccess();
				}
			} catch (JSONException je) {
				Log.log(je);
			}
		}

		@Override
		public void onShutdown(BarcodeScanner scanner) {
			// This reports only if onFinished has not already cleared mScanner, so a shutdown
			// after finish sends nothing more.
			if (mScanner != null) {
				scanEnded();
				sendCancelled();
			}
		}

	}
}
