/*
 * Exposes Java methods to page JavaScript in an LRWebView and injects the bridge scripts the page
 * calls back through. WebView invokes @JavascriptInterface methods off the UI thread, so most work
 * is posted through Application.runOnMainThread. exec creates a new JSInterfaceHandler for each
 * call, which replies by running script in the same web view. runCommand dispatches JSON commands
 * to navigation and owner actions.
 */
package com.obvavia.longrange.webview;

import android.annotation.TargetApi;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import com.obvavia.Application;
import com.obvavia.Log;
import com.obvavia.StringUtil;
import com.obvavia.longrange.forms.LRWebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class JSInterface {
	private final LRWebView mOwner;
	/**
	 * Holds the concatenated asset scripts, built on the first injection and reused while
	 * non-empty.
	 */
	private String mPreloadJs;
	private String mUserData;

	public JSInterface(LRWebView webView) {
		mOwner = webView;
	}

	@JavascriptInterface
	public void executeScript(final String script) {
		// evaluateJavascript exists from KitKat on and is posted to the UI thread. Older releases
		// fall back to a javascript: URL, which is loaded here without posting.
		if (Application.getOSVersion() >= android.os.Build.VERSION_CODES.KITKAT) {
			Application.runOnMainThread(new Runnable() {
				@Override
				@TargetApi(android.os.Build.VERSION_CODES.KITKAT)
				public void run() {
					mOwner.getWebView().evaluateJavascript(script, new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String s) {
						}
					});
				}
			}, false);
		} else	{
			mOwner	.getWebView().loadUrl("javascript:" + script);
		}
	}

	private JSInterfaceHandler createHandler(String name) {
		JSInterfaceHandler result = null;
		if (name.equals("PickImage"))
			result = new JSInterfaceHandlerCamera(mOwner);
		else if(name.equals("BarcodeScanner"))
			result = new JSInterfaceHandlerBarcodeScanner(mOwner);
		else if(name.equals("CommonScripting"))
			result = new JSInterfaceHandlerCommonScripting(mOwner);
		return result;
	}

	@JavascriptInterface
	public boolean exec(String handler, final String method, final String params) {
		// The return value only says whether the handler name was known. The handler itself runs
		// later on the main thread and reports back through script.
		boolean result = true;
		Log.log("JSHandler:", handler);
		JSInterfaceHandler interfaceHandler = createHandler(handler);
		if (interfaceHandler != null) {
			final JSInterfaceHandler finalInterfaceHandler = interfaceHandler;
			Application.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					finalInterfaceHandler.setMethodAndParams(method, params);
					finalInterfaceHandler.execute();
				}
			}, false);
		} else
			result = false;
		return result;
	}

	@JavascriptInterface
	public String getUserData() {
		Application.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// mUserData is written inside this runnable and read right after runOnMainThread
				// returns, with true passed as the second argument. The value returned is whatever
				// the runnable has stored by then.
				mUserData = mOwner.getUserData();
			}
		}, true);
		return mUserData;
	}

	@JavascriptInterface
	public void setUserData(final String userData) {
		Application.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				mOwner.setUserData(userData);
			}
		}, true);
	}

	@JavascriptInterface
	public void goBackPage() {
		Application.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				mOwner.goBackPage();
			}
		}, false);
	}

	@JavascriptInterface
	public void goForwardPage()	{
		Application.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				mOwner.goForwardPage();
			}
		}, false);
	}

	@JavascriptInterface
	public void refreshPage() {
		Application.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				mOwner.refreshPage();
			}
		}, false);
	}

	@JavascriptInterface
	public void setConsumeSysBackButton(boolean consume) {
		// This is called directly on the calling bridge thread, unlike the navigation methods,
		// which are posted to the main thread.
		mOwner.setConsumeSysBackButton(consume);
	}

	@JavascriptInterface
	public void runCommand(String jsonString) {
		try {
			final JSONObject jsonObj = new JSONObject(jsonString);
			// getString throws JSONException when cmd is absent, which lands in the catch below
			// and drops the command.
			final String command = jsonObj.getString("cmd");
			if (command != null) {
				Application.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						// Commands match case-insensitively, so "GoBack" selects goBackPage, which
						// posts to the main thread once more. Unrecognised commands are ignored.
						if (command.equalsIgnoreCase("openwindow"))
							mOwner.openWebInDialog(jsonObj);
						else if (command.equalsIgnoreCase("goback"))
							goBackPage();
						else if (command.equalsIgnoreCase("goforward"))
							goForwardPage();
						else if (command.equalsIgnoreCase("refresh"))
							refreshPage();
						else if (command.equalsIgnoreCase("emaillink"))
							mOwner.emailLink();
						else if (command.equalsIgnoreCase("printcontent"))
							mOwner.printPage();
					}
				}, false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void onBridgeExecuteFunctionFinished(final String result, final long context) {
		Application.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				mOwner.onBridgeExecuteFunctionFinished(result, context);
			}
		}, true);
	}

	@JavascriptInterface
	public String getUrlFromAfsPath(String afsPath) {
		// Returns null unless the owner is showing a local page.
		return mOwner.isRunningLocalPage() ? mOwner.getLocalFileUrl(afsPath) : null;
	}

	public void injectJSFromAssetsAndString(String jsFuncStr) {
		try	{
			// Assets are read only while the cache is null or empty, in the order Features.js,
			// Bridge.js, Util.js. An IOException opening any of them skips the rest and leaves the
			// cache unset.
			if (StringUtil.isNullOrEmpty(mPreloadJs, true))	{
				StringBuilder builder = new StringBuilder();
				String preloadScript = convertStreamToString(Application.getAppContext().getAssets().open("webview/Features.js"));
				if (StringUtil.isNullOrEmpty(preloadScript, true) == false)
					builder.append(preloadScript);
				preloadScript = convertStreamToString(Application.getAppContext().getAssets().open("webview/Bridge.js"));
				if (StringUtil.isNullOrEmpty(preloadScript, true) == false)
					builder.append(preloadScript);
				preloadScript = convertStreamToString(Application.getAppContext().getAssets().open("Scripts/Util.js"));
				if (StringUtil.isNullOrEmpty(preloadScript, true) == false)
					builder.append(preloadScript);
				mPreloadJs = builder.toString();
			}
			// An empty function string still fills the cache but runs nothing. Otherwise the whole
			// preload is sent ahead of it on every call.
			if (!StringUtil.isNullOrEmpty(jsFuncStr, true))	{
				executeScript(mPreloadJs + jsFuncStr);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		try {
		while ((line = reader.readLine()) != null)
		{
			// readLine strips line terminators and each line gets a newline back, so CRLF text
			// comes out with LF only and non-empty text ends in a newline.
			sb.append(line + "\n");
		}
		} catch (IOException e) {
		// A read error keeps the lines already collected, and the stream is closed either way.
		e.printStackTrace();
		} finally {
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		}
		return sb.toString();
	}
}
