package com.obvavia.nativepeers;

import com.obvavia.NativePeer;
import com.obvavia.barcode.BarcodeFormat;
import com.obvavia.barcode.BarcodeScanResult;
import com.obvavia.barcode.BarcodeScanner;
import com.obvavia.barcode.BarcodeScannerViewController;

import java.util.ArrayList;
import java.util.List;

/**
 * Native peer that runs a camera scan and hands the collected values and formats back to the
 * native instance identified by peer().
 */
public class CameraBarcodeScannerPeer extends NativePeer
{

   /**
    * Prepares the barcode scanner and makes it active. The detected barcodes
    * will be returned via {@link #_onScanCompleted(long, String[], int[])} call when the scanner shuts down,
    * unless the notification has been suppressed through {@link #NI_stopScanner(boolean)}.
    *
    * @param isMultiple
    *           If true, scanning continues after each detected barcode; otherwise the scan stops after
    *           the first barcode.
    * @param showCancel
    *           Whether a cancel button should be shown to the user (not yet used).
    * @param formats
    *           List of {@link BarcodeFormat}s decoder should look for. Other format are ignored.
    */
   public void NI_presentScanner(final boolean isMultiple, final boolean showCancel, final int []formats)
   {

      //TODO: use showCancel option.

      final BarcodeScannerViewController mController = new BarcodeScannerViewController(false);
      // Filled by onRead and read in onShutdown. Value k and format k always belong to the same
      // read, because both lists are appended together.
      final List<BarcodeFormat> barcodeList= new ArrayList<BarcodeFormat>();
      final List<String> resultBarcodeValue = new ArrayList<String>();
      final List<Integer> resultBarcodeFormat = new ArrayList<Integer>();
      // Reset for each scan, so a suppression requested during an earlier scan does not carry
      // over.
      mNoFinishNotification = false;

      mController.setMultipleScan(isMultiple);
      // Each integer is mapped with BarcodeFormat.fromInt before being handed to the decoder.
      for (int i=0 ; i < formats.length; i++)
         barcodeList.add(BarcodeFormat.fromInt(formats[i]));
      mController.setDecodeFormats(barcodeList);
      mController.setListener(new BarcodeScanner.Listener()
      {
         @Override
         public void onShutdown(BarcodeScanner scanner)
         {
            if(mNoFinishNotification == false)
            {
               final String mResultStr[] = new String[resultBarcodeValue.size()];
               final int[] mResultFormat = new int[resultBarcodeFormat.size()];
               // Using one length for both arrays is valid because both lists always grow in step.
               for (int k=0; k<mResultStr.length;k++)
               {
                  mResultFormat[k] = resultBarcodeFormat.get(k);
               }

               _onScanCompleted(peer(), resultBarcodeValue.toArray(mResultStr), mResultFormat);
            }
         }

         @Override
         public void onRead(BarcodeScanner scanner,
               BarcodeScanResult result,
               String barcodeScanData)
         {
            // Null results are skipped. In single-scan mode the first non-null result stops the
            // scanner.
            if (result != null)
            {
               resultBarcodeValue.add(result.getText());
               resultBarcodeFormat.add(result.getBarcodeFormat().toInt());
               if (isMultiple == false)
               {
                  scanner.stopScan();
               }
            }
         }

         @Override
         public void onFinished(BarcodeScanner scanner)
         {

         }
      });
      // When the scanner cannot start, native receives empty arrays at once, the same shape as a
      // scan that found nothing.
      if (!mController.startScan())
         _onScanCompleted(peer(), new String[0], new int[0]);

   }

   /**
    * Sets whether the completion notification is suppressed when the scanner shuts down.
    *
    * @param noFinishNotification
    *           If true, {@link #_onScanCompleted(long, String[], int[])} is not called on shutdown.
    */
   public void NI_stopScanner(boolean noFinishNotification)
   {
      // Only affects shutdowns after this call, and does not stop the scanner itself.
      mNoFinishNotification = noFinishNotification;
   }

   private native void _onScanCompleted (long nativeInstanceId,String[] barcodeData, int[] Formats);

   private boolean mNoFinishNotification;
}
