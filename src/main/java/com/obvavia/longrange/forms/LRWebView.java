package com.obvavia.longrange.forms;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obvavia.Application;
import com.obvavia.Notification;
import com.obvavia.NotificationArgument;
import com.obvavia.NotificationObserver;
import com.obvavia.StringUtil;
import com.obvavia.drawing.DefaultDimensions;
import com.obvavia.drawing.Size;
import com.obvavia.longrange.AppFilesContentProvider;
import com.obvavia.longrange.BrowserViewController;
import com.obvavia.longrange.Notifications;
import com.obvavia.longrange.PrinterViewController;
import com.obvavia.longrange.R;
import com.obvavia.longrange.SysBackButtonNotification;
import com.obvavia.longrange.webview.JSInterface;

import org.json.JSONObject;

/**
 * Web view element. The page's scripts reach the device through a JSInterface registered as
 * "$LRBridge"; when a page has loaded, the bridge scripts (assets webview/Features.js,
 * webview/Bridge.js, Scripts/Util.js) are injected into it together with the script the native
 * peer gives for that page.
 */
public class LRWebView extends LRElement {

	/**
	 * Shared by every instance; the preferred size ignores the available space.
	 */
	private static final Size mPreferredSize = new Size(100, 100);
	private final InternalListener mInternalListener = new InternalListener();
	private final WebView mWebView;
	private final JSInterface mJSInterface;
	private String mCurrentUrl;
	private String mUserData;
	/**
	 * True exactly while mInternalListener is registered for SysBackButtonDown; the two must
	 * change together.
	 */
	private boolean mConsumeSysBackButton;

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	public LRWebView() {
		mWebView = new WebView(getContext());

		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);

		// With a client set, links open in this view rather than in the system browser.
		mWebView.setWebViewClient(mInternalListener);

		mJSInterface = new JSInterface(this);
		// Page scripts reach this object under this global name.
		mWebView.addJavascriptInterface(mJSInterface, "$LRBridge");

		setInnerView(mWebView);
	}

	public WebView getWebView() {
		return mWebView;
	}

	public String getUserData() {
		return mUserData;
	}

	public void setUserData(String userData) {
		mUserData = userData;
	}

	public void goBackPage() {
		mWebView.goBack();
	}

	public void goForwardPage() {
		mWebView.goForward();
	}

	public void refreshPage() {
		mWebView.reload();
	}

	/**
	 * While set, the device back button goes back one page in this view, as long as the view is
	 * shown and has a page to go back to; otherwise the back button works as usual. Called from the
	 * page's script thread, so the change is made on the main thread.
	 */
	public void setConsumeSysBackButton(final boolean consume) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Registers or removes only on a change, so repeated calls with the same value
				// never add the observer twice.
				if (mConsumeSysBackButton != consume) {
					mConsumeSysBackButton = consume;

					if (consume) {
						Notification.addObserver(Notifications.SysBackButtonDown, mInternalListener);
					} else {
						Notification.removeObserver(Notifications.SysBackButtonDown, mInternalListener);
					}
				}
			}
		}, false);
	}

	/**
	 * Opens the page named by the "url" option in a browser dialog, titled with the optional
	 * "title" option.
	 */
	public void openWebInDialog(JSONObject options) {
		BrowserViewController browser = new BrowserViewController(Uri.parse(options.optString("url")), R.string.blank);
		browser.setTitleAndIcon(options.optString("title"), null);
		getMainActivity().showViewControllerAsDialog(browser, DefaultDimensions.screenSizeTakingOrientationIntoAccount());
	}

	/**
	 * Offers the current page's address to a mail app, with the page title as the subject.
	 */
	public void emailLink() {
		Intent email = new Intent(Intent.ACTION_SEND);
		email.putExtra(Intent.EXTRA_SUBJECT, mWebView.getTitle());
		// Null before any page has started loading.
		email.putExtra(Intent.EXTRA_TEXT, mCurrentUrl);
		email.setType("message/rfc822");
		Application.launchActivity(Intent.createChooser(email, ""));
	}

	public void printPage() {
		PrinterViewController.printView(mWebView, PrinterViewController.PAGE_ORIENTATION_DEFAULT);
	}

	/**
	 * Hands the result of a page function that the native peer ran (through
	 * NI_bridgeExecuteFunction) back to the peer, with the context the peer gave.
	 */
	public void onBridgeExecuteFunctionFinished(String result, long context) {
		_onBridgeExecuteFunctionFinished(peer(), result, context);
	}

	/**
	 * True when the current page comes from the device: a file or the app's content provider.
	 */
	public boolean isRunningLocalPage() {
		String url = mCurrentUrl;
		// A null address, before the first page starts, counts as not local.
		return url != null && (url.startsWith("file:") || url.startsWith(AppFilesContentProvider.getRootUrl()));
	}

	/**
	 * The content provider URL of a path in the application file system.
	 */
	public String getLocalFileUrl(String afsPath) {
		return AppFilesContentProvider.getFileUrl(afsPath);
	}

	@Override
	protected Size calculatePreferredSize(int maxAvailableWidth,
			int maxAvailableHeight) {
		return mPreferredSize;
	}

	@Override
	protected void dispose() {
		// While registered, the observer list keeps this element alive, so this runs on the main
		// thread from the native peer's finalisation.
		if (mConsumeSysBackButton) {
			// Cleared together with the removal so the flag and the registration stay in step.
			mConsumeSysBackButton = false;
			Notification.removeObserver(Notifications.SysBackButtonDown, mInternalListener);
		}

		super.dispose();
	}

	// ------------------------------------------------------------------------------------
	// Native interface
	// ------------------------------------------------------------------------------------

	/**
	 * Tells the peer that a page has loaded. Returns the script to run in the page after the
	 * bridge scripts; with null or an empty script nothing is injected.
	 */
	private native String _onPageLoaded(long peer);

	private native void _onBridgeExecuteFunctionFinished(long peer, String result, long context);

	// ------------------------------------------------------------------------------------
	// Property updaters (called from native generated code)
	// ------------------------------------------------------------------------------------

	@SuppressWarnings("unused")
	protected void NI_updatePropertyUrl(String value) {
		// An empty address clears the view.
		String url = StringUtil.isNullOrEmpty(value, true) ? "about:blank" : value;
		// Set before loading so isRunningLocalPage and emailLink see the new address at once; the
		// client callbacks then overwrite it with the address the view reports.
		mCurrentUrl = url;
		mWebView.loadUrl(url);
	}

	/**
	 * Runs a function of the current page through the bridge, with the arguments given as a JSON
	 * array (or null). The bridge reports the result to onBridgeExecuteFunctionFinished with the
	 * same context.
	 */
	@SuppressWarnings("unused")
	protected void NI_bridgeExecuteFunction(String functionName, String jsonArgs, long context) {
		// The name is quoted as a JavaScript string, but jsonArgs is inserted as it stands, so it
		// must be a JSON array or null. Example: "f", "[1,2]" and context 7 give
		// ObvaviaDeviceBridge.x_executeFunction("f", [1,2], 7);
		mJSInterface.executeScript("ObvaviaDeviceBridge.x_executeFunction(" + JSONObject.quote(functionName)
				+ ", " + jsonArgs + ", " + context + ");");
	}

	// ------------------------------------------------------------------------------------
	// Subclasses
	// ------------------------------------------------------------------------------------

	private class InternalListener extends WebViewClient implements NotificationObserver {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Updated when loading starts, so the address is current even if the page never
			// finishes.
			mCurrentUrl = url;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mCurrentUrl = url;
			// Runs on every finished load, including reloads and back navigation, because each new
			// page starts without the earlier injected scripts.
			mJSInterface.injectJSFromAssetsAndString(_onPageLoaded(peer()));
		}

		@Override
		public void notify(String notificationKey, NotificationArgument argument) {
			// This listener is registered only for SysBackButtonDown, so the argument always holds
			// a SysBackButtonNotification.
			SysBackButtonNotification info = (SysBackButtonNotification) argument.getObject();

			// The isShown check keeps a hidden web view from taking the back button.
			if (getOuterView().isShown() && mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				info.setHandled(false);
			}
		}
	}
}
