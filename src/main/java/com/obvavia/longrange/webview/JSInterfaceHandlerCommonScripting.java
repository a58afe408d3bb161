/*
 * Handles the execFunction request by passing the owner's native peer and the params JSON to
 * native code. Native code later calls NI_execFunction_OnCompleted with a pointer to its result
 * arguments. That callback turns the outcome into a success reply carrying the returned object, or
 * a failure carrying the native messages.
 */
package com.obvavia.longrange.webview;

import com.obvavia.longrange.NVScriptingFunctionExecuteForWebViewOnCompletedArgs;
import com.obvavia.longrange.forms.LRWebView;

import org.json.JSONObject;

public class JSInterfaceHandlerCommonScripting extends JSInterfaceHandler {
	public JSInterfaceHandlerCommonScripting(LRWebView owner) {
		super(owner);
	}

	@Override
	protected boolean execute(String method, JSONObject options) {
		boolean result = true;
		// Any other method name returns false, which the base class turns into a "Method was not
		// handled" failure.
		if (method.equals("execFunction"))
			execFunction(options);
		else
			result = false;
		return result;
	}

	private void execFunction(JSONObject options) {
		_execFunction(mOwner.peer(), options.toString());
	}

	// Called from native code once the function has run; a zero pointer means it was cancelled
	private void NI_execFunction_OnCompleted(long argsPointer) {
		if (argsPointer != 0) {
			if (NVScriptingFunctionExecuteForWebViewOnCompletedArgs.isOK(argsPointer)) {
				JSONObject result = NVScriptingFunctionExecuteForWebViewOnCompletedArgs.getResultObject(argsPointer);
				if (result != null) {
					// The returned object replaces mResult, so sendSuccess adds status to it
					// alongside the function's own fields.
					setResultObject(result);
					sendSuccess();
				} else
					sendFail("No response returned");
			} else
				sendFail(NVScriptingFunctionExecuteForWebViewOnCompletedArgs.getMessages(argsPointer));
		} else
			sendFail("Web scripting: function execution cancelled as the web view is finalising.");
	}

	private native void _execFunction(long owner, String options);
}
