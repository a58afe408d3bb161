package com.obvavia.longrange.appfeatures;

import com.obvavia.NativePeer;
import com.obvavia.barcode.BarcodeFormat;
import com.obvavia.barcode.BarcodeScanResult;
import com.obvavia.barcode.BarcodeScanner;
import com.obvavia.barcode.BarcodeScannerViewController;

import java.util.ArrayList;

//---------------------------------------------------------------------------
// Application Feature: Barcode Scanner
//---------------------------------------------------------------------------
//
// Runs the built-in barcode scanner with the options read from the native
// peer, and reports scanned barcodes and the dismissal of the scanner back
// to the native peer.
//
//---------------------------------------------------------------------------

public class BarcodeScannerFeature
	extends NativePeer
	implements BarcodeScanner.Listener
{
	private BarcodeScannerViewController mBuiltInScanner;
	private boolean mIsMultipleMode;
	/**
	 * This stays null until NI_setAllowdSymbologies is called, and that value is what reaches
	 * setDecodeFormats.
	 */
	private ArrayList<BarcodeFormat> mAllowedSymbologies;
	
	
	/**
	 * Set scanner options
	 * 
	 * @param isMultipleMode 
	 * 					True indicates that the scan mode is "multiple mode"
	 * 
	 */
	@SuppressWarnings("unused")
    public void NI_setOptions(final boolean isMultipleMode) {
		mIsMultipleMode = isMultipleMode;
	}
	
	/**
	 * Set allowed barcode symbologies
	 * 
	 * @param allowedBarcodeSymbologies
	 * 					The allowed barcode symbologies
	 * 
	 */
	@SuppressWarnings("unused")
    public void NI_setAllowdSymbologies(final int[] allowedBarcodeSymbologies) {
		// The list is rebuilt on each call, so a null or empty array clears any symbologies set
		// before.
		mAllowedSymbologies = new ArrayList<BarcodeFormat>();
		if(allowedBarcodeSymbologies != null && allowedBarcodeSymbologies.length > 0)
			for(int symbology : allowedBarcodeSymbologies)
				mAllowedSymbologies.add(BarcodeFormat.fromInt(symbology));
	}
	
	/**
	 * Run the feature
	 * 
	 */
	@SuppressWarnings("unused")
	public void NI_present() {
		// Engine and camera settings come from the native peer as codes, and only a value of 2
		// selects the Google engine or the front camera.
		final boolean useGoogleEngine   = _getScannerEngine(peer()) == 2;
		final boolean useFrontCamera   = _getCameraPosition(peer()) == 2;
		final boolean isFlashOn = _getFlashOn(peer());
		final int viewfinderWidth          = _getViewfinderWidth(peer());
		final int viewfinderHeight         = _getViewfinderHeight(peer());
		
		// Create the built-in scanner
		mBuiltInScanner = new BarcodeScannerViewController(useGoogleEngine, useFrontCamera, isFlashOn);
		mBuiltInScanner.setViewfinderSize(viewfinderWidth, viewfinderHeight);
		boolean succeeded = mBuiltInScanner.startScan();
		
		// Wire scanner events into C++
		if(succeeded) {
			mBuiltInScanner.setListener(this);
			mBuiltInScanner.setDecodeFormats(mAllowedSymbologies);
			mBuiltInScanner.setMultipleScan(mIsMultipleMode);
		}else {
			_onDismissed(peer());
		}
	}
			
	//---------------------------------------------------------------------------
	// Barcode Scanner Delegate
	//---------------------------------------------------------------------------
	
	@Override
	public void onRead(BarcodeScanner device, BarcodeScanResult result, String fromAddress) {
		
		// Notify the C++ barcode scanner
		_onScanned(peer(), result.getText(), result.getBarcodeFormat().toInt());
		// In single mode the first read stops the scanner; the dismissal reaches the peer through
		// onShutdown.
		if(!mIsMultipleMode) {
			// Not multiple mode; cancel scanner.
			mBuiltInScanner.stopScan();
		}
	}

	@Override
	public void onFinished(BarcodeScanner device) {
		// Do nothing
	}

	@Override
	public void onShutdown(BarcodeScanner device) {
		// Notify the C++ barcode scanner;
		_onDismissed(peer());
	}
	
	
	//---------------------------------------------------------------------------
	// Native API
	//---------------------------------------------------------------------------

	private native int     _getScannerEngine  (long peerHandle);
	private native int     _getCameraPosition (long peerHandle);
	private native void _onScanned       (long peerHandle, String resultText, int resultBarcodeFormat);
	private native void _onDismissed     (long peerHandle);
	private native boolean _getFlashOn         (long peerHandle);
	private native int     _getViewfinderWidth    (long peerHandle);
	private native int     _getViewfinderHeight   (long peerHandle);

	
}
