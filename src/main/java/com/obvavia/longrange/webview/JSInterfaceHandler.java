/*
 * Base for requests that page script sends through JSInterface.exec. The method name and raw JSON
 * parameter string are stored first; execute then parses them and passes them to the overridable
 * execute(String, JSONObject). Subclasses answer through one of the send methods, which write a
 * numeric status and an optional message into mResult. They then call
 * ObvaviaDeviceBridge.x_currentRequestCompleted in the web view on the main thread.
 */
package com.obvavia.longrange.webview;

import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.obvavia.Application;
import com.obvavia.Log;
import com.obvavia.longrange.forms.LRWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class JSInterfaceHandler implements JsRequest {

	protected WebView mWebView;
	protected LRWebView mOwner;
	protected Context mContext;

	/**
	 * Collects reply fields. Each send adds to the same object unless setResultObject replaces it.
	 */
	protected JSONObject mResult;
	protected JSONObject mOptions;
	protected String mMethod;
	protected String mParams;

	public enum Status {
		Unknown,
		Ok,
		Cancelled,
		Error
	}

	public JSInterfaceHandler(LRWebView owner) {
		super();
		mOwner = owner;
		mWebView = owner.getWebView();
		mContext = Application.getAppContext();
		mResult = new JSONObject();
		mOptions = new JSONObject();
	}

	public void setMethodAndParams(String method, String params) {
		mMethod = method;
		mParams = params;
	}

	public void execute() {
		try {
			JSONObject paramsObj = new JSONObject(mParams);
			// A false return from the subclass becomes an error reply naming the method.
			// Unparsable params send the parser's message instead.
			if (execute(mMethod, paramsObj) == false)
				sendFail("Method was not handled: " + mMethod);
		} catch (JSONException e) {
			sendFail(e.getMessage());
		}
	}

	protected boolean execute(String method, JSONObject params) {
		return false;
	}

	public void executeScriptFunction(String func, JSONObject result) {
		// The JSON is inlined as the argument, so an Ok reply runs
		// ObvaviaDeviceBridge.x_currentRequestCompleted({"status":1});
		final String js = func + "(" + result + ");";

		Application.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (Application.getOSVersion() >= android.os.Build.VERSION_CODES.KITKAT) {
					mWebView.evaluateJavascript(js, new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String s) {
						}
					});
				} else {
					mOwner.getWebView().loadUrl("javascript:" + js);
				}
			}
		}, false);
	}

	protected void sendFail(String message) {
		sendResult(Status.Error, message);
	}

	protected void sendSuccess()	{
		sendResult(Status.Ok, null);
	}

	protected void sendCancelled() {
		sendResult(Status.Cancelled, null);
	}

	protected void sendResult(Status status, String message) {
		try	{
			// Status is sent as its ordinal: Unknown 0, Ok 1, Cancelled 2, Error 3. Reordering the
			// enum changes what script receives.
			mResult.put("status", status.ordinal());
			if (message != null)
				mResult.put("message", message);
		} catch (JSONException je) {
			Log.log(je);
		}
		executeScriptFunction("ObvaviaDeviceBridge.x_currentRequestCompleted", mResult);
	}

	protected void setResultObject(JSONObject result) {
		mResult = result;
	}

	protected WebView getWebView() {
		return mWebView;
	}
}
