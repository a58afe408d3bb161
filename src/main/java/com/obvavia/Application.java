/*
 * Application subclass used as a static hub: the constructor stores the single instance as the app
 * context, and initialize(activity) stores the main activity and a Handler on the calling thread.
 * initialize has to be called from the main thread before any posting method or main-activity
 * lookup. The first call creates the temp, cache and documents folders and passes their paths to
 * native code. The class also pools WebViews, converts between dp and pixels, and exposes NI_
 * entry points that native code uses to run work on the main thread or on new threads, to wait,
 * and to read assets.
 */
package com.obvavia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.obvavia.io.PathUtil;
import com.obvavia.longrange.ApplicationSettings;
import com.obvavia.longrange.NVCacheManager;
import com.obvavia.longrange.Sys;
import com.obvavia.ui.Activity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import junit.framework.Assert;

public class Application extends android.app.Application
{
	/**
	 * Makes directory creation and native initialization happen once per process, even when a
	 * later activity calls initialize again.
	 */
	private static boolean mHasDoneOneTimeInitialisation;
	private static Application mInstance;
	private static Activity mMainActivity;
	private static Handler mHandler;

	public Application()
	{
		// Android creates this object once per process before any activity, so getAppContext works
		// from then on.
		mInstance = this;
	}

	/**
	 * The class object serves as both lock and wait/notify monitor for blocking runOnMainThread;
	 * any static synchronized method of Application would share this monitor.
	 */
	private static final Object mSyncObject = Application.class;

	//----------------------------------------------------------------------------------------------
	// getOSVersion
	//----------------------------------------------------------------------------------------------
	public static int getOSVersion()
	{
		return android.os.Build.VERSION.SDK_INT;
	}

	//----------------------------------------------------------------------------------------------
	// OSHasActionBar
	//----------------------------------------------------------------------------------------------
	public static boolean OSHasActionBar()
	{
		// True from API level 11 upward.
		return getOSVersion() >= 11;
	}

	//----------------------------------------------------------------------------------------------
	// getSpecialFolder
	//----------------------------------------------------------------------------------------------
	public static String getSpecialFolder(SpecialFolder folder)
	{
		Context ctx = getAppContext();
		String result = null;
		switch (folder)
		{
			case TEMP:
				// TEMP and CACHE live under getCacheDir, which the system may clear; DOCUMENTS
				// lives under the persistent getFilesDir.
				result = PathUtil.combinePath(ctx.getCacheDir(), "temp");
				break;
			case CACHE:
				result = PathUtil.combinePath(ctx.getCacheDir(), "cache");
				break;
			case DOCUMENTS:
				result = PathUtil.combinePath(ctx.getFilesDir(), "documents");
				break;
		}
		// A folder value that matches no case leaves result null, and the assertion throws
		// AssertionFailedError.
		Assert.assertNotNull(result);
		return result;
	}

	public static File getSpecialFolderAsFile(SpecialFolder folder)
	{
		return new File(getSpecialFolder(folder));
	}

	public static void launchActivity(Intent intent, int requestCode, Activity.OnActivityCompletedListener listener)
	{
		getMainActivity().launchActivity(intent, requestCode, listener);
	}

	public static void launchActivity(Intent intent)
	{
		getMainActivity().launchActivity(intent, 0, null);
	}

	public static void initialize(Activity activity)
	{
		mMainActivity = activity;
		// new Handler() binds to the calling thread's Looper, and it is replaced on every call.
		mHandler = new Handler();
		if(!mHasDoneOneTimeInitialisation)
		{
			mHasDoneOneTimeInitialisation = true;

			//Create required directories
			String tempFolder = getSpecialFolder(SpecialFolder.TEMP);
			String cacheFolder = getSpecialFolder(SpecialFolder.CACHE);
			String documentsFolder = getSpecialFolder(SpecialFolder.DOCUMENTS);
			// The folders are created before initializeNative, so native code receives paths that
			// exist.
			PathUtil.ensureDirectoriesExist(tempFolder, cacheFolder, documentsFolder);

			//Set the environment
			initializeNative(tempFolder, cacheFolder, documentsFolder);
		}
	}

	public static Context getAppContext()
	{
		return mInstance;
	}

	public static Activity getMainActivity()
	{
		return mMainActivity;
	}

	public static WindowManager getWindowManager()
	{
		return getMainActivity().getWindowManager();
	}

	//----------------------------------------------------------------------------------------------
	// getSharedPreferences
	//----------------------------------------------------------------------------------------------
	public static SharedPreferences getSharedPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(mInstance);
	}

	/**
	 * Pool entry pairing a WebView with a flag that marks it as handed out.
	 */
	static class WebViewInstance
	{
		public final WebView mWebView;
		public boolean mUsed;

		//----------------------------------------------------------------------------------------------
		// Constructor
		//----------------------------------------------------------------------------------------------
		public WebViewInstance(Context ctx)
		{
			mWebView = new WebView(ctx);
		}
	}

	/**
	 * Grows on demand and never shrinks; it is not synchronized.
	 */
	private static ArrayList<WebViewInstance> mSharedWebViews = new ArrayList<WebViewInstance>();

	//----------------------------------------------------------------------------------------------
	// acquireSharedWebViewInstance
	//----------------------------------------------------------------------------------------------
	public static WebView acquireSharedWebViewInstance()
	{
		// The first free entry is reused; only when every entry is in use is a new WebView created
		// with the app context and added.
		WebViewInstance inst = null;
		for (WebViewInstance i : mSharedWebViews)
		{
			if (!i.mUsed)
			{
				inst = i;
				break;
			}
		}
		if (inst == null)
		{
			inst = new WebViewInstance(mInstance);
			mSharedWebViews.add(inst);
		}

		inst.mUsed = true;
		return inst.mWebView;
	}

	//----------------------------------------------------------------------------------------------
	// releaseSharedWebViewInstance
	//----------------------------------------------------------------------------------------------
	public static void releaseSharedWebViewInstance(WebView wv)
	{
		// Matches by object identity. A WebView that is not in the pool, or was already released,
		// is ignored. Its content is left as it was for the next acquirer.
		for (WebViewInstance i : mSharedWebViews)
		{
			if (i.mWebView == wv && i.mUsed)
			{
				i.mUsed = false;
				break;
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// runOnMainThreadWithDelay
	//----------------------------------------------------------------------------------------------
	public static void runOnMainThreadWithDelay(Runnable runnable, long milliSeconds)
	{
		// mHandler is null until initialize has run.
		mHandler.postDelayed(runnable, milliSeconds);
	}

	//----------------------------------------------------------------------------------------------
	// cancelRunOnMainThread
	//----------------------------------------------------------------------------------------------
	public static void cancelRunOnMainThread(Runnable runnable)
	{
		mHandler.removeCallbacks(runnable);
	}

	//----------------------------------------------------------------------------------------------
	// runOnMainThread
	//----------------------------------------------------------------------------------------------
	public static void runOnMainThread(final Runnable targetRunnable, boolean block)
	{
		// For a blocking call from another thread the lock is held from before the post until
		// wait, which releases it. The wrapper on the main thread can therefore enter only once
		// the caller is waiting, so its notify cannot arrive before the wait. A blocking call made
		// on the main thread runs the target inline while holding the lock.
		synchronized (mSyncObject)
		{
			if (!block)
			{
				mHandler.post(targetRunnable);
			}
			else
			{
				if (Looper.myLooper() == Looper.getMainLooper())
				{
					//Already on the main thread, just run the runnable now.
					targetRunnable.run();
				}
				else
				{
					//Wrap the target runnable in a runnable that notifies the main object to continue when it's done.
					Runnable wrapRunnable = new Runnable()
					{
						@Override
						public void run()
						{
							synchronized (mSyncObject)
							{
								targetRunnable.run();
								mSyncObject.notify();
							}
						}
					};
					mHandler.post(wrapRunnable);
					try
					{
						// If the wait is interrupted, the interruption is logged and the method
						// returns whether or not the target has finished.
						mSyncObject.wait();
					}
					catch (InterruptedException e)
					{
						Log.log("Application.runOnMainThread", e, "Interrupted when waiting to finish");
					}
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// getDensityDPI
	//----------------------------------------------------------------------------------------------
	public static int getDensityDPI()
	{
		return getAppContext().getResources().getDisplayMetrics().densityDpi;
	}

	public static float convertPixelToDp(float pixel)
	{
		float dpi = pixel;

		// When the old measurement unit setting is on, both conversions return their input
		// unchanged.
		if (!ApplicationSettings.shouldUseOldMeasurementUnit())
		{
			int dpiScreen = getDensityDPI();
			// 160 dpi is the baseline density: at 480 dpi the scale is 3, so 90 px becomes 30 dp.
			final float scale = dpiScreen / 160.0f;
			dpi = pixel / scale;
		}
		return dpi;
	}

	public static float convertDpToPixel(float dpi)
	{
		float pixel = dpi;
		if (!ApplicationSettings.shouldUseOldMeasurementUnit())
		{
			int dpiScreen = getDensityDPI();
			final float scale = dpiScreen / 160.0f;
			// At 320 dpi the scale is 2, so 24 dp becomes 48 px.
			pixel = dpi * scale;
		}
		return pixel;
	}

	public static String getWebViewDataBaseDir()
	{
		return NVCacheManager.getCacheRootFolder(Sys.getCacheManager()) + "/databases/";
	}

	//----------------------------------------------------------------------------------------------
	// hideNavigationFlagIfFullScreen
	//----------------------------------------------------------------------------------------------
	public static void hideNavigationFlagIfFullScreen(View view)
	{
		// setSystemUiVisibility replaces the view's flags with the hide-navigation flag alone.
		if (getMainActivity().isFullScreen() && view != null)
		{
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

	/**
	 * Called by native code with an opaque handle that runNative executes on the main thread,
	 * blocking the caller when block is true.
	 */
	protected static void NI_runOnMainThread(final long cppRunInfo, boolean block)
	{
		runOnMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				runNative(cppRunInfo);
			}
		}, block);
	}

	protected static void NI_runOnWorkerThread(final long cppRunInfo, boolean block)
	{
		// A new thread is started for every call. With block set the caller joins it; if the join
		// is interrupted, the stack trace is printed and the caller returns while the thread keeps
		// running.
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				runNative(cppRunInfo);
			}
		});
		thread.start();
		if (block)
		{
			try
			{
				thread.join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	protected static void NI_wait(long milliseconds)
	{
		try
		{
			Thread thread = Thread.currentThread();
			// Waits on the current thread's own monitor, so it acts as a sleep of up to
			// milliseconds unless something notifies that Thread object; a value of 0 waits until
			// notified.
			synchronized (thread)
			{
				thread.wait(milliseconds);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//----------------------------------------------------------------------------------------------
	// NI_readAssetsFile
	//----------------------------------------------------------------------------------------------
	protected static byte[] NI_readAssetsFile(String localName)
	{
		byte[] result = null;
		try
		{
			byte[] buffer = new byte[1024];
			int len;

			// openAssetFile returns null when the asset cannot be opened, and then null is
			// returned here.
			InputStream is = openAssetFile(null, localName);
			if (is != null)
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				do
				{
					// Reads 1024-byte chunks until read signals the end, so an empty asset yields
					// an empty array.
					len = is.read(buffer);
					if (len > 0)
					{
						bos.write(buffer, 0, len);
					}
				}
				while (len > 0);

				result = bos.toByteArray();

				is.close();
				bos.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	private static InputStream openAssetFile(String localFolder, String localName)
	{
		InputStream result = null;
		try
		{
			String sourceName = PathUtil.combinePath(localFolder, localName);
			// Any IOException from opening, such as a missing asset, is swallowed and null is
			// returned.
			result = getAppContext().getAssets().open(sourceName);
		}
		catch (IOException ignored)
		{
		}
		return result;
	}

	private static native void initializeNative(String tempFolder, String cacheFolder, String documentsFolder);

	private static native void runNative(long cppRunInfo);

	public static native void trace(String txt);
}
