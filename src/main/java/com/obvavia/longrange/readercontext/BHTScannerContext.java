/*
 * Bridges a BHT barcode scanner, created by reflection from its class name, to a native peer.
 * NI_activate builds the scanner, registers this object as its listener, turns on multiple scan
 * and starts async init, whose outcome is passed to native code. Each read is then forwarded as
 * its text plus an integer format code until NI_deactivate destroys the scanner.
 */
package com.obvavia.longrange.readercontext;

import com.obvavia.NativePeer;
import com.obvavia.barcode.BarcodeScanResult;
import com.obvavia.barcode.BarcodeScanner;

public class BHTScannerContext extends NativePeer implements BarcodeScanner.Listener{
	
	private BarcodeScanner mBHTScanner;
	
	@SuppressWarnings("unused")
	public void NI_activate()
	{
		try
		{
			// The scanner implementation is looked up by class name at runtime
			Object bhtScanner = Class.forName("com.obvavia.barcode.bht.BHTScanner").getConstructor().newInstance();
			if (bhtScanner != null){
				if (bhtScanner instanceof BarcodeScanner)
				{
					mBHTScanner = (BarcodeScanner) bhtScanner;
					mBHTScanner.setListener(this);
					mBHTScanner.setMultipleScan(true);
					mBHTScanner.initAsync(new BarcodeScanner.BarcodeScannerInitListener()
					{
						@Override
						public void onFinished(boolean success,String error)
						{
							_onActiviteFinished(peer(), success, error);
						}
					});
				}
			}
		}
		catch (Exception e)
		{
			// If anything above throws, for example because the scanner class is absent, native
			// code gets no activation callback.
			e.printStackTrace();
		}
	}
	
	@Override
	public void onRead(BarcodeScanner scanner, BarcodeScanResult result, String message)
	{
		_onScanned(peer(), result.getText(), result.getBarcodeFormat().toInt());
	}

	/**
	 * Scanner finish and shutdown events are not passed on to native code.
	 */
	@Override
	public void onFinished(BarcodeScanner scanner) { }

	@Override
	public void onShutdown(BarcodeScanner scanner) { }
	
	@SuppressWarnings("unused")
	public void NI_deactivate()
	{
		if (mBHTScanner != null)
			mBHTScanner.destroy();
	}

	private native void _onScanned(long pOwner, String result, int format);
	private native void _onActiviteFinished(long pOwner, boolean success, String message);
}
