// Bridge between a page in a web view element and the device. LRWebView's JSInterface is reached
// through the "$LRBridge" object. The device answers one request at a time, through
// x_currentRequestCompleted, so later requests wait in a queue.
var ObvaviaDeviceBridge = window.ObvaviaDeviceBridge || (function () {
    var queue = [];
    var current = null;

    function startNext() {
        while (current === null && queue.length > 0) {
            current = queue.shift();
            var params = current.params === undefined ? {} : current.params;
            if (!$LRBridge.exec(current.handler, current.method, JSON.stringify(params))) {
                var request = current;
                current = null;
                if (request.callback)
                    request.callback({ status: 3, message: 'Unknown device feature: ' + request.handler });
            }
        }
    }

    return {
        // Values of "status" in a result, as JSInterfaceHandler.Status numbers them.
        Status: { Unknown: 0, Ok: 1, Cancelled: 2, Error: 3 },

        // Asks a device feature (PickImage, BarcodeScanner, CommonScripting) to run a method.
        exec: function (handler, method, params, callback) {
            queue.push({ handler: handler, method: method, params: params, callback: callback });
            startNext();
        },

        // Called by JSInterfaceHandler with the result of the request in progress.
        x_currentRequestCompleted: function (result) {
            var request = current;
            current = null;
            if (request && request.callback)
                request.callback(result);
            startNext();
        },

        // Called by the web view element to run a function of the page for the core; the result
        // goes back with the context it came with.
        x_executeFunction: function (functionName, args, context) {
            var result;
            try {
                var value = window[functionName].apply(window, args || []);
                result = { status: 1, returnValue: value === undefined ? null : value };
            } catch (e) {
                result = { status: 3, message: String(e && e.message ? e.message : e) };
            }
            $LRBridge.onBridgeExecuteFunctionFinished(JSON.stringify(result), context);
        }
    };
})();
