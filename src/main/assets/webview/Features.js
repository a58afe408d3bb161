// Device features a page can ask for. Each callback gets the result object the device sends back
// (status as in ObvaviaDeviceBridge.Status, and the feature's own fields).
var ObvaviaFeatures = window.ObvaviaFeatures || {
    // Takes or picks a picture or video. Options as the camera handler reads them.
    showCamera: function (options, callback) {
        ObvaviaDeviceBridge.exec('PickImage', 'showCamera', options, callback);
    },

    // Scans barcodes: multipleEntries, allowDuplicates, barcodeTypes, scannerEngine,
    // cameraPosition, flashOn, viewfinderWidth, viewfinderHeight.
    scanBarcode: function (options, callback) {
        ObvaviaDeviceBridge.exec('BarcodeScanner', 'scan', options, callback);
    },

    // Runs a function of the application's scripts in the core.
    execFunction: function (options, callback) {
        ObvaviaDeviceBridge.exec('CommonScripting', 'execFunction', options, callback);
    }
};
