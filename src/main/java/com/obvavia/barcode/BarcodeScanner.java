package com.obvavia.barcode;

/**
 * Common basic set of barcode scanning operations.
 */
public interface BarcodeScanner
{
	/**
	 * Reports whether initAsync succeeded, with a message for the caller.
	 */
	public interface BarcodeScannerInitListener
	{
		// Callback reporting the outcome of asynchronous scanner initialisation
		public void onFinished(boolean successful, String message);
	}; // BarcodeScannerInitListener

	/**
	 * <p>Get notifications from a barcode scanner.
	 */
	public interface Listener
	{
		/**
		 * Called when scanning has completed.
		 */
		public void onFinished(BarcodeScanner scan);

		/**
		 * Called when a barcode has been read.
		 */
		public void onRead(BarcodeScanner scan, BarcodeScanResult result, String message);

		/**
		 * Called when the scanner shuts down.
		 */
		public void onShutdown(BarcodeScanner scan);
	}; // Listener

	/**
	 * <p>Initialise and prepare the scanner for use asynchronously.
	 * <p>The listener is notified of the result.
	 */
	public void initAsync(BarcodeScannerInitListener listener);

	/**
	 * <p>Set a listener for this scanner.
	 */
	public void setListener(Listener listener);

	/**
	 * <p>Set the barcode types expected during the scan.
	 */
	public void setDecodeFormats(BarcodeFormat... formats);

	/**
	 * <p>Enable or disable multiple scans.
	 */
	public void setMultipleScan(boolean multiScan);

	/**
	 * <p>Start scanning.
	 * <p>Before calling this method,
	 * {@link #setListener(Listener) the scanner's listener should be set}.
	 */
	public /*async*/ boolean startScan();

	/**
	 * <p>Stop scanning.
	 */
	public void stopScan();

	/**
	 * Release all internal resources used by the scanner.
	 */
	public void destroy();

}; // BarcodeScanner
