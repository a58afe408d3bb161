// Page helpers that reach the web view element through "$LRBridge".
var ObvaviaUtil = window.ObvaviaUtil || {
    getUserData: function () { return $LRBridge.getUserData(); },
    setUserData: function (userData) { $LRBridge.setUserData(userData); },
    goBack: function () { $LRBridge.goBackPage(); },
    goForward: function () { $LRBridge.goForwardPage(); },
    refresh: function () { $LRBridge.refreshPage(); },
    setConsumeSysBackButton: function (consume) { $LRBridge.setConsumeSysBackButton(consume); },

    // command: { cmd: "openwindow" | "goback" | "goforward" | "refresh" | "emaillink" | "printcontent", ... }
    runCommand: function (command) { $LRBridge.runCommand(JSON.stringify(command)); },

    // URL of a file of the application's file system, for a page running from local files.
    getUrlFromAfsPath: function (afsPath) { return $LRBridge.getUrlFromAfsPath(afsPath); },

    // Runs a script in the page (used by the device to hand back results).
    executeScript: function (script) { $LRBridge.executeScript(script); }
};
