// Stand-in for the BHT barcode device's SDK: the scanner the app loads by name.
package com.obvavia.barcode.bht;

import devices.BarcodeDevice;

public class BHTScanner extends BarcodeDevice {
}
