// Stand-in for the Zebra barcode device's SDK: the scanner the app loads by name.
package com.obvavia.barcode.zebra;

import devices.BarcodeDevice;

public class ZebraScanner extends BarcodeDevice {
}
