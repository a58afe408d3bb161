/*
 * Contract for a decoder: init once, enable formats, scan a cropped rectangle of raw frames, then
 * destroy.
 */
package com.obvavia.barcode;

public interface IBarcodeScannerEngine
{
    public void init();
    public void setBarcodeSymbol(BarcodeFormat symbol, boolean enable);
    public BarcodeScanResult scanImage(byte[] rawImageAtScreenOrientation, int imageWidth, int imageHeight, int reqX, int reqY, int reqWidth, int reqHeight);
    public void destroy();
}
