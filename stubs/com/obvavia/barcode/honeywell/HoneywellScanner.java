// Stand-in for the Honeywell barcode device's SDK: the scanner the app loads by name.
package com.obvavia.barcode.honeywell;

import devices.BarcodeDevice;

public class HoneywellScanner extends BarcodeDevice {
}
