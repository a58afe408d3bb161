/*
 * Runs a list of JavaScript fragments one after another inside a shared WebView and reports the
 * outcome to native code. NI_executeScripts starts a run by loading the engine page, and
 * onPageFinished then starts the chain. Each fragment's reply arrives through the "$LR" bridge or
 * as a console message and goes to didFinishScriptFragmentExec, which records it and asks
 * executeNextScript for the next fragment. mExecuteInfo holds the state of the active run and is
 * null between runs. When a fragment fails or none remain, endExecute releases the WebView and
 * posts the result to the main thread.
 */
package com.obvavia.nativepeers;

import android.annotation.SuppressLint;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obvavia.AppResourceManager;
import com.obvavia.Application;
import com.obvavia.CppRuntime;
import com.obvavia.NativePeer;
import com.obvavia.longrange.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSEnginePeer extends NativePeer {
	/**
	 * State of one run: the scripts iterator advances one fragment per completed reply, and ok
	 * turns false on the first error, which ends the run.
	 */
	class ExecuteInfo {
		WebView webView;
		String contextID;
		boolean isReady;
		boolean ok;
		Iterator<String> scripts;
		JSONArray returnValue;
		ArrayList<String> messages;
	}
	
	public boolean isExecuting() {
		return mExecuteInfo != null;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void beginExecute(String scripts[], String contextID) {
		mExecuteInfo = new ExecuteInfo();
		mExecuteInfo.ok = true;
		mExecuteInfo.scripts = Arrays.asList(scripts).iterator();
		mExecuteInfo.contextID = contextID;
		mExecuteInfo.messages = new ArrayList<String>();
		mExecuteInfo.webView = Application.acquireSharedWebViewInstance();
		
		WebSettings settings = mExecuteInfo.webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
	    settings.setDatabaseEnabled(true);
	    if (Application.getOSVersion() < Build.VERSION_CODES.KITKAT) 
	    	settings.setDatabasePath(Application.getWebViewDataBaseDir());

		mExecuteInfo.webView.setWebViewClient(mWebViewClient);
	    mExecuteInfo.webView.setWebChromeClient(mWebChromeClient);
	    mExecuteInfo.webView.addJavascriptInterface(mInterfaceObject, "$LR");
	    // Loading is asynchronous; no fragment runs until WebViewClient.onPageFinished reports the
	    // page loaded.
	    mExecuteInfo.webView.loadUrl("file:///android_asset/webview/JSEngine.html");
	    // Keeps the native peer alive for the length of the run; endExecute balances this with
	    // releaseObjectDelayed.
	    CppRuntime.retainObject(peer());
	}
	
	private void endExecute() {
		// Final copies for capture by the Runnable below
		final String contextID = mExecuteInfo.contextID;
		final boolean ok = mExecuteInfo.ok;
		final String[] messages = mExecuteInfo.messages.toArray(new String[mExecuteInfo.messages.size()]);
		final JSONArray returnValue = mExecuteInfo.returnValue;
		
		Application.releaseSharedWebViewInstance(mExecuteInfo.webView);
		// Once this is cleared, isExecuting is false, and late replies and pending fragment
		// Runnables drop out.
		mExecuteInfo = null;
		CppRuntime.releaseObjectDelayed(peer());
		
		Application.runOnMainThread(new Runnable() {
			public void run() {
				raiseOnScriptExecutionCompleted(contextID, ok, messages, returnValue);
			}
		}, false);
	}
	
	// Starts JS Execute chain
	private void didFinishPreparationToExecute() {
		// isReady stops a later onPageFinished in the same run from starting the chain a second
		// time.
		mExecuteInfo.isReady = true;
		executeNextScript(null);
	}
	
	// Continues JS Execute chain
	private synchronized void didFinishScriptFragmentExec(JSONObject result) {
		// A reply arriving after the run has ended belongs to no run.
		if (mExecuteInfo == null)
			return;
		
		String jsMessage = null;
		Object jsReturnValue = null;
		boolean hadError = false;
		boolean completed = false;
		
		try {
			if (result != null) {
				// Every reply must carry the message, error, done and returnValue keys: get and
				// getBoolean throw on a missing key, which lands in the catch below and is
				// reported as a syntax error. A non-string message is treated as no message.
				jsMessage = (result.get("message") instanceof String) ? result.getString("message") : null;
				hadError = result.getBoolean("error");
				completed = result.getBoolean("done");
				jsReturnValue = result.get("returnValue");
					
				if (result.has("errorLine")) {
					int errorLine = result.getInt("errorLine");
					if (errorLine > 0)
						jsMessage = AppResourceManager.getString("main_javascript_engine_error", new String[] { jsMessage, String.valueOf(errorLine) });
				}
			}
		} catch (JSONException e) {
			// A malformed result is reported as a syntax error
			result = null;
			jsMessage = null;
			jsReturnValue = null;
		}
		
		if (result == null) {
			hadError = true;
			completed = true;
			jsMessage = AppResourceManager.getString(R.string.main_script_error_syntaxerror);
		}
				
		if (jsMessage != null)
			mExecuteInfo.messages.add(jsMessage);
		
		// A reply with done false only adds its message, and the chain waits for a later reply.
		if (completed) {
			mExecuteInfo.ok = !hadError;
			// Each completed fragment overwrites the return value, so the run reports its last
			// fragment's value, and an error leaves it null.
			mExecuteInfo.returnValue = null;
			
			if (!hadError) {
				if (jsReturnValue != null) {
					mExecuteInfo.returnValue = new JSONArray();
					// A returned 5 is reported as "[5]", and a JSON null, which arrives as
					// JSONObject.NULL rather than Java null, as "[null]".
					mExecuteInfo.returnValue.put(jsReturnValue);
				}
			}
		}
		
		if (completed)
			executeNextScript(null);
	}

	/**
	 * firstScript lets NI_sendJSONObjectAcross run a fragment from outside the list. With null,
	 * the next list entry is taken, and an exhausted list or a failed run ends the run.
	 */
	private void executeNextScript(String firstScript) {
		boolean done = !mExecuteInfo.ok;
		String script = firstScript;
		
		if (!done && script == null && mExecuteInfo.scripts.hasNext())
			script = mExecuteInfo.scripts.next();
			
		if (!done && script != null) {
			// The fragment becomes a function body handed to the page's $obvavia.executeFunction,
			// so a return statement in it yields the fragment's value.
			final String scriptToExcute =
		        "$obvavia.executeFunction(function() {"
				+ script
		        + "});";
		    
		    if (Application.getOSVersion() >= Build.VERSION_CODES.KITKAT) {
		    	// Captured so the posted Runnable can tell whether it still belongs to the current
		    	// run.
		    	final ExecuteInfo info = mExecuteInfo;
		    	Application.runOnMainThread(new Runnable() {
					public void run() {
						synchronized (JSEnginePeer.this) {
							// A run that ended or was replaced meanwhile no longer owns this fragment.
							if (mExecuteInfo != info)
								return;
							// Results come back through the "$LR" bridge, not through this
							// callback.
							info.webView.evaluateJavascript(scriptToExcute, new ValueCallback<String>() {
							    public void onReceiveValue(String s) {
							    }
							});
						}
					}
				}, false);
		    } else {
		    	// Releases before KitKat lack evaluateJavascript, so there the fragment runs
		    	// through a javascript: URL.
		    	mExecuteInfo.webView.loadUrl("javascript:" + scriptToExcute);
		    }
		} else {
			done = true;
		}
		
		if (done)
			endExecute();
	}
	
	private ExecuteInfo mExecuteInfo;
	private final WebViewClient mWebViewClient = new WebViewClient();
	private final ChromeClient mWebChromeClient = new ChromeClient();
	private final InterfaceObject mInterfaceObject = new InterfaceObject();
	
	private long mOnExecuteScriptCompleted;
	private long mOnJSONObjectReceived;
	private void NI_executeScripts(String[] scripts, String contextID) {
		beginExecute(scripts, contextID);
	}
	
	private void NI_sendJSONObjectAcross(String jsonString, String jsonReplyString) {
		// The JSON text becomes the literal argument of the page's listener dispatcher, and its
		// result returns through the normal fragment reply path. This needs an active run, because
		// executeNextScript reads mExecuteInfo.
		executeNextScript("return $obvavia.$notifyJSONListener(" + jsonString + ");");
	}
	
	private void NI_setOnExecuteScriptCompleted(long callback) {
		mOnExecuteScriptCompleted = callback;
	}
	
	private void NI_setOnJSONObjectReceived(long callback) {
		mOnJSONObjectReceived = callback;
	}

	// Called in fg
	private void raiseOnScriptExecutionCompleted(String contextID, boolean ok, String[] messages, JSONArray jsonReturnValue) {
		// A null return value, as after an error, reaches native code as a null string.
		String returnValue = jsonReturnValue != null ? jsonReturnValue.toString() : null;
		_raiseOnScriptExecutionCompleted(peer(), mOnExecuteScriptCompleted, contextID, ok, messages, returnValue);
	}
	
	private native void _raiseOnScriptExecutionCompleted(long peer, long callback, String contextID, boolean ok, String[] messages, String jsonReturnValue);
	
	// Called in fg, with the context id of the run the object came in
	private void raiseOnJSONReceived(String contextID, String jsonString) {
		_raiseOnJSONReceived(peer(), mOnJSONObjectReceived, contextID, jsonString);
	}
	
	private native void _raiseOnJSONReceived(long peer, long callback, String contextID, String jsonString);
	
	class WebViewClient extends android.webkit.WebViewClient {
	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	super.onPageFinished(view, url);
	    	
	    	if (isExecuting() && !mExecuteInfo.isReady)
	    		didFinishPreparationToExecute();
	    }
	}
	
	class ChromeClient extends WebChromeClient {
		/**
		 * Every console message, not only errors, is turned into a completed, failed reply
		 * carrying its line number, so any console output ends the run as an error.
		 */
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) { 
			JSONObject result = new JSONObject();
			try {
				result.put("error", true);
				result.put("done", true);
				result.put("message", consoleMessage.message());
				result.put("returnValue", JSONObject.NULL);
				result.put("errorLine", consoleMessage.lineNumber());
			} catch (JSONException e) {
				throw new RuntimeException(e.getMessage());
			}
			
			didFinishScriptFragmentExec(result);
			return true;
		}
		
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return false;
		}
	}
	
	class InterfaceObject {
	    @JavascriptInterface
	    public void onJSONObjectReceived(final String jsonString) {
	    	// The context ID is read at call time, so the notification carries the run the object
	    	// arrived in.
	    	final String contextID = mExecuteInfo.contextID;
	    	Application.runOnMainThread(new Runnable() {
				public void run() {
					raiseOnJSONReceived(contextID, jsonString);
				}
			}, false);
	    }

	    @JavascriptInterface
	    public void onExecuteFunctionCompleted(String deviceReplyString) {
	    	JSONObject result = null;
			try {
				// A reply that is not valid JSON leaves result null, which
				// didFinishScriptFragmentExec reports as a syntax error.
				result = new JSONObject(deviceReplyString);
			} catch (JSONException e) {
			}
			
			didFinishScriptFragmentExec(result);
	    }
	}
}
