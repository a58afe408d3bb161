/*
 * Hosts a stack of view controllers in one Android activity. Pushing a controller creates its view
 * and adds it to a stacked root view, or shows it in a dialog; popping a controller detaches it,
 * fires the dismiss listeners and disposes it. After each change the top controller drives the
 * title, the icon, the requested orientation, the visibility of the views beneath it and the
 * action items. The action items go into the platform options menu or, when the OS has no action
 * bar, into a bottom toolbar built in onCreate. Lifecycle callbacks are forwarded to the
 * controllers on the stack, and one map view instance is shared and moved between containers.
 * Search goes to the top controller, while permission requests and results of launched activities
 * go to one stored listener at a time.
 */
package com.obvavia.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMapOptions;
import com.obvavia.Application;
import com.obvavia.EventInfo;
import com.obvavia.Log;
import com.obvavia.MultipleReferenceCountedObjectTracker;
import com.obvavia.Notification;
import com.obvavia.ObjectUtil;
import com.obvavia.ReferenceCountedObjectTracker;
import com.obvavia.cloudmessagingservices.CloudMessagingServices;
import com.obvavia.drawing.AppImageResourceManager;
import com.obvavia.drawing.BitmapUtil;
import com.obvavia.drawing.ColorUtil;
import com.obvavia.drawing.HorizontalAlignment;
import com.obvavia.drawing.Size;
import com.obvavia.longrange.MainViewController;
import com.obvavia.longrange.R;
import com.obvavia.longrange.SharedUI;
import com.obvavia.longrange.Sys;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Stack;

public class Activity extends android.app.Activity
{
	/**
	 * Runs once when the class loads, before any instance exists. The handler object is built
	 * before setDefaultUncaughtExceptionHandler runs, so it wraps whatever default handler existed
	 * at that moment.
	 */
	static
	{
		System.loadLibrary("ObvaviaMobileFramework");
		Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler());
	}

	/**
	 * Static, so it outlives any single activity instance of this class and makes Sys.init() in
	 * onCreate run at most once per class load.
	 */
	private static boolean mHasDoneOneTimeInitialization;

	/**
	 * Holds the presented controllers from bottom to top, so the last element is the topmost.
	 * Popover controllers share this stack; getTopViewController skips them and
	 * getTopViewControllerInternal does not.
	 */
	private final Stack<ViewController> mControllerStack = new Stack<>();

	private StackedViewGroup mRootView;
	private ActionItemList mActions;
	private boolean mActionsHidden;
	/**
	 * Set when the foreground colour changes; the next onCreateOptionsMenu rebuilds the icons and
	 * then clears it.
	 */
	private boolean mUpdateActionIcons;
	private boolean mIsFullScreen;
	/**
	 * Colour used to recolour bitmap action icons in onCreateOptionsMenu; while undefined, the
	 * icons are reloaded from their resource ids instead.
	 */
	private int mActionIconColor = ColorUtil.UNDEFINED;
	/**
	 * Last SearchActionItem seen while building the menu or toolbar; isSearchEnabled returns false
	 * while this is null.
	 */
	private ActionItem mSearchActionItem;
	/**
	 * Created only when the OS lacks a built-in action bar, so a null value is how the other
	 * methods choose the options-menu path over the toolbar path.
	 */
	private Toolbar mActionsToolbar;
	/**
	 * One callback for the latest launchActivity call; onActivityResult reads and clears it, so a
	 * second launch before a result arrives replaces the first.
	 */
	private OnActivityCompletedListener mOnActivityCompletedListener;
	/**
	 * Theme action bar background, resolved lazily and cached so it can be restored when an
	 * undefined colour is set.
	 */
	private Drawable mDefaultActionbarBackground;

	private final ArrayList<OnViewControllerPresentedListener> mOnViewControllerPresentedListener = new ArrayList<>();
	private final ArrayList<OnViewControllerDismissedListener> mOnViewControllerDismissedListener = new ArrayList<>();

	/**
	 * Reference-counted tracker for action icon drawables; all of its objects are released in
	 * onDestroy.
	 */
	private final ReferenceCountedObjectTracker<Drawable> mActionIconTracker = new MultipleReferenceCountedObjectTracker<>();

	/**
	 * Created with the activity and pushed as the bottom stack entry in onCreate; onResume also
	 * calls it for the schema check and the launch URL.
	 */
	private final MainViewController mMainController = new MainViewController();
	private SearchViewHelper mSearchView;
	/**
	 * The single shared map; null before first use and after releaseMapView.
	 */
	private MapView mMapView;

	/**
	 * Builds the map lazily with the compass on and drives it straight into the created and
	 * resumed states itself. Later calls return the same instance until releaseMapView clears the
	 * field.
	 */
	private MapView obtainMapViewInstance()
	{
		if( mMapView == null )
		{
			GoogleMapOptions options = new GoogleMapOptions();
			options.compassEnabled(true);
			mMapView = new MapView(this, options);
			mMapView.onCreate(null);
			mMapView.onResume();
		}
		return mMapView;
	}

	public void addOnViewControllerPresentedListener(OnViewControllerPresentedListener Listener)
	{
		this.mOnViewControllerPresentedListener.add(Listener);
	}

	public void addOnViewControllerDismissedListener(OnViewControllerDismissedListener Listener)
	{
		this.mOnViewControllerDismissedListener.add(Listener);
	}

	/**
	 * Moves the shared map into Container only if it is not already there. The map is detached and
	 * reset before it is added, because a view can have only one parent. A second call with the
	 * same container leaves the map untouched.
	 */
	public MapView addMapViewToView(ViewGroup Container)
	{
		MapView mapView = obtainMapViewInstance();
		if (mapView.getParent() != Container)
		{
			UIUtil.removeViewFromParent(mapView);
			mapView.reset();
			Container.addView(mapView);
		}

		return mapView;
	}

	/**
	 * Destroys the map only when it currently sits directly in the given view, so a caller whose
	 * view no longer holds the map cannot tear it down; the next obtainMapViewInstance then builds
	 * a fresh one.
	 */
	public void releaseMapView(View View)
	{
		if (this.mMapView != null && this.mMapView.getParent() == View)
		{
			this.mMapView.onPause();
			this.mMapView.onDestroy();
			this.mMapView = null;
		}
	}

	/**
	 * Decides the whole action UI. True uses the options menu and the platform action bar; false
	 * builds the bottom toolbar in onCreate.
	 */
	protected boolean hasBuiltinActionSupport()
	{
		return Application.OSHasActionBar();
	}

	/**
	 * Returns the live stack rather than a copy; onPause iterates a copy instead.
	 */
	private Iterable<ViewController> getAllViewControllers()
	{
		return this.mControllerStack;
	}

	/**
	 * Tears down one controller that the caller has already removed from the stack. A PRESENTED
	 * controller has its view removed from the root view, and a PRESENTED_DIALOG controller has
	 * its dialog dismissed; in both cases the view is then destroyed. The controller's own dismiss
	 * listener fires before the activity-wide listeners, and then the controller is disposed and
	 * marked DETACHED. A null or already DETACHED controller is ignored, so a second call does
	 * nothing.
	 */
	private void detachViewController(ViewController viewController, boolean Programmatic)
	{
		if (viewController != null)
		{
			ViewController.State ViewControllerState = viewController.getState();
			if (ViewControllerState != ViewController.State.DETACHED)
			{
				if (ViewControllerState == ViewController.State.PRESENTED)
				{
					View ViewControllerView = viewController.getView();
					if (ViewControllerView != null)
					{
						this.mRootView.removeView(ViewControllerView);
						viewController.destroyView();
					}
				}
				else if (ViewControllerState == ViewController.State.PRESENTED_DIALOG)
				{
					viewController.dismissDialog();
					viewController.destroyView();
				}

				// Programmatic is true for removals asked for by code, such as clearing the stack
				// on destroy, and false for back presses and popover taps.
				EventInfo info = Programmatic? EventInfo.PROGRAMMATIC: EventInfo.USER_INTERACTION;
				viewController.invokeOnDismissListener(info);

				for(OnViewControllerDismissedListener Listener : this.mOnViewControllerDismissedListener)
				{
					Listener.onViewControllerDismissed(viewController, info);
				}

				ObjectUtil.dispose(viewController);

				// Cleared only after the listeners and dispose have run, so they can still reach
				// the activity through the controller.
				viewController.setActivity(null);
				viewController.setState(ViewController.State.DETACHED);
			}
		}
	}

	/**
	 * Walks from the top down and shows views until it passes a controller that covers the screen.
	 * Popovers never change the flag, and a dialog controller sets it back to true. Example:
	 * [main, list, popover] shows popover and list, and the flag turns false at list (PRESENTED),
	 * so main is gone. With [main, dialogVC] both stay visible.
	 */
	private void adjustViewControllersVisibility()
	{
		boolean isVisible = true;
		for(int i = this.mControllerStack.size() -1; i >= 0; i--)
		{
			ViewController viewController = this.mControllerStack.get(i);
			View ViewControllerView = viewController.getView();
			if (ViewControllerView != null)
				ViewControllerView.setVisibility(isVisible? View.VISIBLE: View.GONE);

			// Everything below the first opaque controller is hidden
			if (isVisible && !isPopoverViewController(viewController))
				isVisible = viewController.getState() == ViewController.State.PRESENTED_DIALOG;
		}
	}

	/**
	 * Rebuilds the action UI from the raw top entry, which may be a popover. In toolbar mode only
	 * visible items become buttons, each using the drawable the item resolves for the
	 * actionBarIconColor attribute, and the search item is recorded even when hidden. In menu mode
	 * the platform is asked to call onCreateOptionsMenu again. With an empty stack nothing
	 * changes.
	 */
	public void invalidateActions()
	{
		ViewController ViewController = getTopViewControllerInternal();
		if (ViewController != null)
		{
			ActionItemList ActionList = ViewController.getActions();
			boolean HasActions = ViewController.isActionsVisible();
			this.mActions = ActionList;
			this.mActionsHidden = !HasActions;

			if( this.mActionsToolbar != null )
			{
				// Reset before the scan so that a search item from the previous controller cannot
				// keep search enabled.
				this.mSearchActionItem = null;
				ArrayList<Toolbar.Item> mappedItems = new ArrayList<Toolbar.Item>();
				if( ActionList != null )
				{
					for( int i = 0; i < ActionList.size(); i++ )
					{
						ActionItem actionItem = ActionList.get(i);
						if( actionItem.isVisible() )
						{
							String Text = actionItem.getText();
							mappedItems.add(new Toolbar.ButtonItem(actionItem.getID(), Text, actionItem.getEffectiveDrawable(R.attr.actionBarIconColor)));
						}
						if (actionItem instanceof SearchActionItem)
							this.mSearchActionItem = actionItem;
					}
					this.mActionsToolbar.setItems(mappedItems.toArray(new Toolbar.Item[mappedItems.size()]));
				}
				else
					this.mActionsToolbar.setItems(null);
				this.mActionsToolbar.setVisibility(HasActions ? View.VISIBLE : View.GONE);
			}
			else
				ActivityCompat.invalidateOptionsMenu(this);
		}
	}

	/**
	 * The listener is cleared around the start call and stored only afterwards. Because
	 * onActivityResult reads and clears it, each listener is called at most once, and only for the
	 * latest launch.
	 */
	public void launchActivity(Intent Intent, int RequestCode, OnActivityCompletedListener ActivityCompletedListener)
	{
		this.mOnActivityCompletedListener = null;
		super.startActivityForResult(Intent, RequestCode);
		this.mOnActivityCompletedListener = ActivityCompletedListener;
	}

	/**
	 * Copies and clears the listener before calling super and the listener. A listener that
	 * launches another activity therefore sets a fresh callback that is not wiped afterwards.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		OnActivityCompletedListener Listener = this.mOnActivityCompletedListener;
		this.mOnActivityCompletedListener = null;

		super.onActivityResult(requestCode, resultCode, data);

		if (Listener != null)
			Listener.onActivityCompleted(requestCode, resultCode, data);
	}

	/**
	 * The toolbar is visible exactly when actionsVisible is true.
	 */
	void updateActionToolbarVisibility(boolean actionsVisible, ViewController ViewController)
	{
		// Ignored unless the caller is the top non-popover controller, so controllers further down
		// cannot toggle the bar. The toolbar path requests a layout because the toolbar's height
		// changes the space left for the root view in the vertical layout.
		if (ViewController == getTopViewController())
		{
			this.mActionsHidden = !actionsVisible;

			if( this.mActionsToolbar != null )
			{
				this.mActionsToolbar.setVisibility(this.mActionsHidden ? View.GONE: View.VISIBLE);
				this.mRootView.requestLayout();
			}
			else
				ActivityCompat.invalidateOptionsMenu(this);
		}
	}

	/**
	 * Pauses every controller, then the map, posts the pause notification and suspends Sys, all
	 * before super.onPause.
	 */
	@Override
	protected void onPause()
	{
		// Iterates a copy, so a controller that pops itself or another controller during onPause
		// does not disturb the loop.
		for (ViewController ViewController : new ArrayList<ViewController>(mControllerStack))
		{
			ViewController.onPause();
		}

		if( mMapView != null )
			mMapView.pause();
		// The notification is posted only when an observer is registered under that name.
		if( Notification.isObserverExisted("LnsApplicationPaused") )
			Notification.postNotification("LnsApplicationPaused", null);
		Sys._onAppSuspend();

		super.onPause();
	}

	/**
	 * Mirrors onPause in reverse: super first, then the controllers, the map, the resume
	 * notification and Sys, and finally the launch intent.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		Application.trace("Activity is resumed, hash:"+hashCode());

		for (ViewController ViewController : getAllViewControllers())
			ViewController.onResume();

		if( mMapView != null )
			mMapView.resume();
		if( Notification.isObserverExisted("LnsApplicationResumed") )
			Notification.postNotification("LnsApplicationResumed", null);
		Sys._onAppResume();

		this.mMainController.checkIfNewerSchemaOnServerExists(true, false);

		// A data URI on the intent is decoded as UTF-8 and then removed from the intent, so a
		// later resume with the same intent does not replay it. If decoding throws, the raw string
		// is kept. Only when no URL is present is the intent handed to cloud messaging.
		String LaunchUrl = null;
		Intent Intent = this.getIntent();
		if( Intent != null )
		{
			Application.trace("Activity has an intent");
			Uri DataUri = Intent.getData();
			if( DataUri != null )
			{
				LaunchUrl = DataUri.toString();
				try
				{
					LaunchUrl = URLDecoder.decode(LaunchUrl, "UTF-8");
					Application.trace("Activity's intent has url:" + LaunchUrl);
				}
				catch(Exception e) {}
				Intent.setData(null);
			}

			if( LaunchUrl==null || LaunchUrl.length()==0 )
				CloudMessagingServices.processMessagingIntentIfExist(this, Intent);
		}

		// Receives null when the intent carried no URL.
		this.mMainController.onApplicationResumed(LaunchUrl);
	}

	/**
	 * Refreshes the title, the title colour and, on OS version 14 and up, the action bar icon from
	 * the top non-popover controller. Passing null forces the refresh; passing a controller
	 * refreshes only if it is that top one. A controller without an icon gets a transparent one,
	 * so the previous icon does not linger. With an empty stack the title becomes empty.
	 */
	@SuppressLint("NewApi")
	protected void visualiseViewControllerTitleAndIcon(ViewController ViewController)
	{
		ViewController topVC = getTopViewController();
		if (ViewController == null || ViewController == topVC)
		{
			setTitle(topVC != null ? topVC.getTitle() : "");
			setActionBarTitleColor(getTitleColor());
			if( Application.getOSVersion() >= 14 && topVC != null )
			{
				Drawable icon = topVC.getIcon();
				if( icon == null )
					getActionBar().setIcon(android.R.color.transparent);
				else
					getActionBar().setIcon(icon);
			}
		}
	}

	/**
	 * Pops and detaches from the top down as programmatic dismissals, so controllers get their
	 * dismiss callbacks in reverse push order; then the title is reset to empty.
	 */
	private void clearAllViewControllers()
	{
		while( this.mControllerStack.size() > 0 )
			detachViewController(this.mControllerStack.pop(), true);
		visualiseViewControllerTitleAndIcon(null);
	}

	/**
	 * One request code is shared by every requestPermissions call, so only one listener is held at
	 * a time.
	 */
	private static final int REQUEST_CODE_ASK_PERMISSIONS = 100;
	private PermissionRequestListener mPermissionRequestListener;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Application.trace("Activity is created, hash:"+hashCode());

		// On API 23 and up the storage permission is asked for at runtime, and each denial brings
		// up the explanation dialog.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
					PackageManager.PERMISSION_GRANTED) {
				Application.trace("Activity is resumed, External Storage permission is not granted");

				String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

				requestPermissions(PERMISSIONS,
						new PermissionRequestListener() {
							@Override
							public void onGranted() {

							}

							@Override
							public void onDenied() {
								showExternalStoragePermissionExplanationDialog();
							}
						});
			}
		}

		// On API 24 and up the StrictMode method is looked up and invoked through reflection; any
		// failure, including a missing method, is only traced.
		if( Build.VERSION.SDK_INT >= 24 )
		{
			try
			{
				Method disableDeathOnFileUriExposure = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
				disableDeathOnFileUriExposure.invoke(null);
			}
			catch (Exception e)
			{
				Application.trace(e.getMessage());
			}
		}

		// When Application already reports a main activity, this instance hands its intent to it
		// and finishes without building any UI.
		if( Application.getMainActivity() != null )
		{
			Application.trace("onCreate is invoked again. os version is: " + Application.getOSVersion());
			Intent intent = getIntent();
			if( intent != null )
				Application.getMainActivity().setIntent(intent);

			finish();
			return ;
		}

		// Root view that stacks the controllers' views; adjustViewControllersVisibility sets the
		// visibility of each child view.
		this.mRootView = new StackedViewGroup(this);
		this.mRootView.setKeepAllViewsVisible(true);

		if (hasBuiltinActionSupport())
			setContentView(this.mRootView);
		else
		{
			// Without a platform action bar, the root view takes all the remaining height (height
			// 0, weight 1) and the toolbar below it wraps its content.
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);

			this.mActionsToolbar = new Toolbar(this, null, R.attr.actionbarStyle);
			this.mActionsToolbar.setItemStyle(R.attr.actionbarItemStyle);
    		this.mActionsToolbar.setAlignment(HorizontalAlignment.CENTER);
			this.mActionsToolbar.setOnActionListener(new ToolbarActionListener());

			layout.addView(this.mRootView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
			layout.addView(this.mActionsToolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));

			setContentView(layout);
		}
		// Runs after the content view exists and before Sys.init, the shared UI setup and the
		// first push.
		Application.initialize(this);

		Log.log("Activity.onCreate", "BEGIN");

		if( !mHasDoneOneTimeInitialization )
		{
			mHasDoneOneTimeInitialization = true;
			Sys.init();
		}

		SharedUI.initialiseActivity(this);

		// The main controller becomes the bottom entry; while it is the only entry, onBackPressed
		// falls through to the platform instead of popping it.
		pushViewController(this.mMainController);

		CloudMessagingServices.startServiceIfExist(this);
	}

	/**
	 * Shows a prompt that cannot be dismissed. No ends the process. Yes opens this app's system
	 * settings page when the platform reports no rationale should be shown; otherwise it requests
	 * the permission again, and another denial brings this dialog back.
	 */
	private void showExternalStoragePermissionExplanationDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(Activity.this);
		builder.setMessage(R.string.main_main_error_askforstoragepermission);
		builder.setNegativeButton(R.string.main_cmd_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				if(!ActivityCompat.shouldShowRequestPermissionRationale(Activity.this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					// User opted out of "ask me" option; send them to Settings
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
							Uri.parse("package:" + Activity.this.getPackageName()));
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Activity.this.startActivity(intent);
				}
				else
				{
					String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
					// User didn't opt out; ask again
					requestPermissions(PERMISSIONS,
							new PermissionRequestListener()
							{
								@Override
								public void onGranted() {

								}

								@Override
								public void onDenied() {
									showExternalStoragePermissionExplanationDialog();
								}
							});
				}
			}
		});

		// Back presses and outside touches cannot dismiss it, so one of the two buttons must be
		// chosen.
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
	}

	/**
	 * Stores the listener before asking. Because every request shares one request code, a second
	 * call before the result arrives replaces the first listener.
	 */
	public void requestPermissions(String[] permissions, PermissionRequestListener listener)
	{
		mPermissionRequestListener = listener;
		ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_ASK_PERMISSIONS);
	}

	/**
	 * The permission counts as granted only if the result array is non-empty and every entry is
	 * PERMISSION_GRANTED. An empty array, as delivered for a cancelled request, counts as denied.
	 * Example: [GRANTED, DENIED] calls onDenied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		if (mPermissionRequestListener != null && requestCode == REQUEST_CODE_ASK_PERMISSIONS)
		{
			boolean granted = grantResults != null && grantResults.length > 0;
			if (granted)
			{
				for (int result : grantResults)
				{
					if (result != PackageManager.PERMISSION_GRANTED)
					{
						granted = false;
						break;
					}
				}
			}

			if (granted)
				mPermissionRequestListener.onGranted();
			else
				mPermissionRequestListener.onDenied();
		}
		// Cleared after any result, whatever its request code, so each listener fires at most
		// once.
		mPermissionRequestListener = null;
	}

	/**
	 * The map's state is added to the same bundle after super has written its own.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (this.mMapView != null)
			this.mMapView.onSaveInstanceState(outState);
	}

	/**
	 * Detaches the controllers first, while the toolbar and map still exist, and then releases the
	 * icons and the toolbar. Application is reset only if it still points at this instance, so a
	 * duplicate finished in onCreate leaves the main activity registered.
	 */
	@Override
	protected void onDestroy()
	{
		clearAllViewControllers();
		this.mActionIconTracker.releaseAllObjects();
		this.mActionsToolbar = ObjectUtil.dispose(this.mActionsToolbar);

		if (this.mMapView != null)
			this.mMapView.onDestroy();

		if (Application.getMainActivity() == this)
			Application.initialize(null);

		super.onDestroy();
		Application.trace("Activity is destroyed, hash:"+hashCode());
	}

	private void closeSearchActionView()
	{
		if (this.mSearchView != null)
			this.mSearchView.collapseActionView();
	}

	/**
	 * Expands the inline search only while the current search action is enabled.
	 */
	private void openSearchActionView()
	{
		if (isSearchEnabled() && this.mSearchView != null)
			this.mSearchView.expandActionView();
	}

	/**
	 * Uses the inline search view once one has been attached to a menu item; otherwise it uses the
	 * scope dialog or system search. Does nothing while search is disabled.
	 */
	void openSearch()
	{
		if (isSearchEnabled())
		{
			if (this.mSearchView != null)
				openSearchActionView();
			else
				invokeSearchDialog();
		}
	}

	/**
	 * Every intent is stored first, so the following onResume sees its data URI. Search intents
	 * also collapse the inline search and pass their query to the top non-popover controller.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		setIntent(intent);

		String action = intent.getAction();
		if (action != null && action.equals(Intent.ACTION_SEARCH))
		{
			closeSearchActionView();
			invokeSearchOnTopViewController(intent.getStringExtra(SearchManager.QUERY));
		}
		else
			super.onNewIntent(intent);
	}

	/**
	 * The hardware search key is consumed even when search is disabled.
	 */
	@Override
	public boolean onKeyUp(int KeyCode, KeyEvent event)
	{
		if (KeyCode == KeyEvent.KEYCODE_SEARCH)
		{
			openSearch();
			return true;
		}

		return super.onKeyUp(KeyCode, event);
	}

	/**
	 * Rebuilds the platform menu from mActions after invalidateOptionsMenu. Every item is added
	 * with its list index as order, and hidden items are marked invisible. The icon is the item's
	 * own drawable, or else the drawable it resolves for the theme colour attribute. While
	 * mUpdateActionIcons is set, bitmap icons are recoloured to mActionIconColor and other icons
	 * are reloaded from their resource ids. The result is stored back on the item. Returns true
	 * even for an empty menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu Menu)
	{
		this.mSearchActionItem = null;
		Menu.clear();
		if (hasBuiltinActionSupport())
		{
			if (this.mActions != null && this.mActions.size() > 0 && !this.mActionsHidden)
			{
				for(int i = 0; i < this.mActions.size(); i++)
				{
					ActionItem actionItem = this.mActions.get(i);
					String Text = actionItem.getText();

					MenuItem menuItem = Menu.add(0, actionItem.getID(), i, Text);
					if (menuItem != null)
					{
						menuItem.setEnabled(actionItem.isEnabled());

						menuItem.setVisible(actionItem.isVisible());
			
						Drawable actionIcon = actionItem.getIconDrawable();
						if( actionIcon == null )
							actionIcon = actionItem.getEffectiveDrawable(R.attr.actionBarIconColor);
						if( this.mUpdateActionIcons )
						{
							if( !ColorUtil.isUndefined(mActionIconColor) && actionIcon instanceof BitmapDrawable )
							{
								actionIcon = BitmapUtil.monochrome((BitmapDrawable)actionIcon, mActionIconColor);
								actionItem.setIconDrawable(actionIcon);
							}
							else
							{
								actionIcon = AppImageResourceManager.getDrawable(actionItem.getIconResourceId(), R.attr.actionBarIconColor);
								actionItem.setIconDrawable(actionIcon);
							}
						}
						menuItem.setIcon(actionIcon);

						configureActionOnActionBar(menuItem, actionItem);
					}

					if (actionItem instanceof SearchActionItem)
						this.mSearchActionItem = actionItem;
				}
				// Cleared only after a non-empty, unhidden list has been processed; otherwise the
				// pending recolour waits for the next rebuild.
				this.mUpdateActionIcons = false;
			}
		}
		return true;
	}

	/**
	 * Creates the search view helper once, if supported, and reuses it for later menus; the scopes
	 * are taken from the top non-popover controller each time the menu is built.
	 */
	private void assignSearchViewToItem(MenuItem Item)
	{
		if (this.mSearchView == null && SearchViewHelper.isSupported())
			this.mSearchView = SearchViewHelper.create(this);

		if (this.mSearchView != null)
		{
			this.mSearchView.assignToMenuItem(Item);

			ViewController ViewController = getTopViewController();
			if (ViewController != null)
				this.mSearchView.setScopes(ViewController.onGetSearchScopes());
		}
	}

	/**
	 * Maps the placement to a menu flag: if-room, never (the overflow area), and always for
	 * anything else. Search items also get the inline search view.
	 */
	@SuppressLint("NewApi")
	private void configureActionOnActionBar(MenuItem Item, ActionItem ActionItem)
	{
		int Options;
		switch(ActionItem.getPlacement())
		{
			case SHOW_AS_ACTION_IF_ROOM:
				Options = MenuItem.SHOW_AS_ACTION_IF_ROOM;
				break;
			case SHOW_IN_OVERFLOW_AREA:
				Options = MenuItem.SHOW_AS_ACTION_NEVER;
				break;
			default:
				Options = MenuItem.SHOW_AS_ACTION_ALWAYS;
		}

		Item.setShowAsAction(Options);

		if (ActionItem instanceof SearchActionItem)
			assignSearchViewToItem(Item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem Item)
	{
		executeAction(Item.getItemId());
		return true;
	}

	/**
	 * Combines the configuration orientation with the display rotation: rotation 0 or 90 gives the
	 * normal form, and any other rotation gives the reverse form. Example: landscape with
	 * ROTATION_270 gives REVERSE_LANDSCAPE, and portrait with ROTATION_0 gives PORTRAIT.
	 */
	public ScreenOrientation getCurrentScreenOrientation()
	{
		int orientation = getResources().getConfiguration().orientation;
		int rotation = getWindowManager().getDefaultDisplay().getRotation();

		return orientation == Configuration.ORIENTATION_LANDSCAPE ?
			(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90 ?
				ScreenOrientation.LANDSCAPE : ScreenOrientation.REVERSE_LANDSCAPE) :
			(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90 ?
				ScreenOrientation.PORTRAIT : ScreenOrientation.REVERSE_PORTRAIT);
	}

	/**
	 * Applies the screenOrientation of the first activity in the package info. If the lookup
	 * throws or lists no activity, the orientation becomes unspecified.
	 */
	public void requestScreenOrientationByManifest()
	{
		boolean done = false;
		try
		{
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			if (info != null && info.activities != null && info.activities.length > 0 )
			{
				setRequestedOrientation(info.activities[0].screenOrientation);
				done = true;
			}
		}
		catch (Exception e)
		{
			Application.trace("requestScreenOrientationByManifest exception: " + e.getMessage());
		}
		if (!done)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Returns the entry directly below the given controller, which may be a popover. Returns null
	 * when the controller is the bottom entry (index 0) or is not on the stack (index -1).
	 */
	public ViewController getViewControllerBefore(ViewController ViewController)
	{
		ViewController controller = null;

		int index = this.mControllerStack.indexOf(ViewController);
		if (index > 0)
			controller = this.mControllerStack.get(index - 1);

		return controller;
	}

	/**
	 * An orientation declared by the controller wins; null falls back to the manifest setting.
	 */
	private void adjustScreenOrientation(ViewController ViewController)
	{
		ScreenOrientation orientation = ViewController != null ? ViewController.orientation() : null;
		if (orientation != null)
			setRequestedOrientation(orientation.toInt());
		else
			requestScreenOrientationByManifest();
	}

	private boolean isPopoverViewController(ViewController ViewController)
	{
		return ViewController instanceof PopoverViewController;
	}

	/**
	 * Pushes the controller, creates its view with the root view as container, and attaches it. A
	 * controller already on the stack is ignored unless it allows duplicates. It is pushed before
	 * createView, so getTopViewController already returns it while its view is built. Popovers
	 * skip the action bar and title update, so the controller beneath keeps them.
	 */
	public void pushViewController(ViewController ViewController)
	{
		if( ViewController.enableDuplicateInStack() || this.mControllerStack.contains(ViewController) == false )
		{
			ViewController.setActivity(this);
			this.mControllerStack.push(ViewController);
			View cv = ViewController.createView(this.getLayoutInflater(), this.mRootView);
			if (!isPopoverViewController(ViewController))
			{
				showActionBar(!ViewController.onEnableHideActionBar());
				visualiseViewControllerTitleAndIcon(null);
			}
			attachViewController(ViewController, cv);
		}
	}

	public void showViewControllerAsDialog(ViewController ViewController)
	{
		showViewControllerAsDialog(ViewController, null);
	}

	public void showViewControllerAsDialog(ViewController ViewController, Size Size)
	{
		showViewControllerAsDialog(ViewController, Size, true, false);
	}

	/**
	 * Pushes the controller and shows its view in a CommonDialog instead of the root view. It is
	 * marked PRESENTED_DIALOG, so detach dismisses the dialog and the visibility pass keeps the
	 * views below it shown. Unlike pushViewController, it does not update actions, orientation or
	 * title, and it does not notify presented listeners.
	 */
	public void showViewControllerAsDialog(ViewController viewController, Size Size, boolean ShowButtons, boolean allowContentScrolling)
	{
		if (!viewController.enableDuplicateInStack() && this.mControllerStack.contains(viewController))
			return;

		this.mControllerStack.push(viewController);
		viewController.setActivity(this);
		CommonDialog dialog = viewController.createDialog();
		dialog.setTitle(viewController.getTitle());
		if (ShowButtons)
			dialog.setButtons(CommonDialog.BUTTON_OK);
		if (Size != null)
			dialog.setContentSize(Size);
		// The view is created without a container because the dialog hosts it.
		dialog.setContentView(viewController.createView(getLayoutInflater(), null));
		dialog.setAllowContentScrolling(allowContentScrolling);
		dialog.show(this);
		viewController.setState(ViewController.State.PRESENTED_DIALOG);
	}

	/**
	 * Toggles whichever bar this activity uses: the platform action bar, or the bottom toolbar if
	 * it exists.
	 */
	@SuppressLint("NewApi")
	public void showActionBar(boolean show)
	{
		if( hasBuiltinActionSupport() )
		{
			if( show )
				getActionBar().show();
			else
				getActionBar().hide();
		}
		else
		if( this.mActionsToolbar != null )
			this.mActionsToolbar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * An undefined colour restores the theme's action bar background, resolved once from the
	 * actionBarStyle attribute and cached; if resolving throws, a fixed fallback colour is cached
	 * instead. In toolbar mode the colour, undefined or not, goes straight to the toolbar.
	 */
	@SuppressLint("NewApi")
	public void setActionBarBackgroundColor(int color)
	{
		if( hasBuiltinActionSupport() )
		{
			if( !ColorUtil.isUndefined(color) )
				getActionBar().setBackgroundDrawable(new ColorDrawable(color));
			else
			{
				if( this.mDefaultActionbarBackground == null )
				{
					try
					{
						Resources.Theme T = getTheme();
						TypedValue tv = new TypedValue();
						T.resolveAttribute(android.R.attr.actionBarStyle, tv, true);
						int actionBarStyle = tv.resourceId;
						int[] styles = new int[] { android.R.attr.background };
						TypedArray attributes = obtainStyledAttributes(actionBarStyle, styles);
						this.mDefaultActionbarBackground = attributes.getDrawable(0);
					}
					catch (Exception e)
					{
						this.mDefaultActionbarBackground = new ColorDrawable(0xFFF0F0F0);
						e.printStackTrace();
					}
				}
		
				getActionBar().setBackgroundDrawable(this.mDefaultActionbarBackground);
			}
		}
		else
		{
			if( this.mActionsToolbar != null )
				this.mActionsToolbar.setBackgroundColor(color);
		}
	}

	/**
	 * The title always takes the colour; the action icons take it only when it differs from the
	 * current one. In that case the flag makes the next onCreateOptionsMenu recolour them, and
	 * invalidateActions starts that rebuild.
	 */
	public void setActionBarForegroundColor(int color)
	{
		setActionBarTitleColor(color);

		if( mActionIconColor != color )
		{
			mActionIconColor = color;
			this.mUpdateActionIcons = true;
			invalidateActions();
		}
	}

	/**
	 * Acts only on OS version 19 and up. Turning full screen on sets the window flag and the
	 * immersive sticky flags that hide navigation. It also installs a listener that reapplies
	 * those flags whenever the system bars become visible again while full screen is on.
	 */
	@SuppressLint("NewApi")
	public void showFullScreen(boolean fullscreen)
	{
		if (Application.getOSVersion() >= 19)
		{
			if (fullscreen)
			{
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				final View decorView = getWindow().getDecorView();
				final int uiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                decorView.setSystemUiVisibility(uiVisibility);
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
                {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility)
                    {
						if (Activity.this.mIsFullScreen && visibility == View.VISIBLE)
						{
							decorView.setSystemUiVisibility(uiVisibility);
							// When the top dialog is an AlertDialog, the window's full-screen flag
							// is cleared and set again on a main-thread run with zero delay.
							Object topdialog = CommonDialog.topDialog();
							if (topdialog != null && topdialog instanceof AlertDialog)
							{
								getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
								Application.runOnMainThreadWithDelay(new Runnable()
								{
									@Override
									public void run()
									{
										getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
																				WindowManager.LayoutParams.FLAG_FULLSCREEN);
									}
								}, 0);
							}
						}
                    }
                });
				// Set after the listener is installed; the listener checks it, so it stays idle
				// once full screen is turned off.
				this.mIsFullScreen = true;
			}
			else if (this.mIsFullScreen)
			{
				// Reached only when full screen was on; it clears both the system UI flags and the
				// window flag.
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				this.mIsFullScreen = false;
			}
		}
	}
	
	public boolean isFullScreen()
	{
		return this.mIsFullScreen;
	}

	/**
	 * Wraps the current title in an HTML font tag whose colour is the RGB hex of TitleColor, with
	 * alpha dropped by the 0xFFFFFF mask. Example: 0xFF336699 gives "336699". An undefined colour
	 * sets black as the title colour, and the tag uses the hex text of 0.
	 */
	private void setActionBarTitleColor(int TitleColor)
	{
		String colorStr = Integer.toHexString(0).toUpperCase();
		if( !ColorUtil.isUndefined(TitleColor) )
		{
			colorStr = Integer.toHexString(TitleColor & 0xFFFFFF);
			setTitleColor(TitleColor);
		}
		else
			setTitleColor(Color.BLACK);
		setTitle(Html.fromHtml("<font color=\"#" + colorStr +"\">" + getTitle() + "</font>"));
	}

	/**
	 * Does nothing when the view is null. Otherwise it marks the controller PRESENTED and adds its
	 * view on top of the root view. It then applies orientation, visibility and actions before
	 * notifying the presented listeners.
	 */
	private void attachViewController(ViewController viewController, View ViewControllerView)
	{
		if (ViewControllerView != null)
		{
			viewController.setState(ViewController.State.PRESENTED);
			this.mRootView.addView(ViewControllerView);
			adjustScreenOrientation(viewController);
			adjustViewControllersVisibility();
			invalidateActions();

			for(OnViewControllerPresentedListener Listener : this.mOnViewControllerPresentedListener)
				Listener.onViewControllerPresented(viewController);
		}
	}

	/**
	 * Pops the given controller; passing null pops every entry, since no controller matches null.
	 */
	protected void popViewController(ViewController ViewController, boolean Programmatic)
	{
		popViewControllerImpl(ViewController, null, Programmatic);
	}

	/**
	 * Works in two modes. A popover is removed from wherever it sits. Any other target must be the
	 * top non-popover controller, or a RuntimeException is thrown. Entries are then popped from
	 * the top, including popovers above the target, until the target itself is detached or the
	 * stop controller is on top; the stop controller stays. Example: with [main, list, popover],
	 * pop(list) detaches popover, then list, and leaves main.
	 */
	private void popViewControllerImpl(ViewController ViewController, ViewController ViewControllerToStopOn, boolean Programmatic)
	{
		boolean isNeedUpdate = true;
		if (ViewController == null || !isPopoverViewController(ViewController))
		{
			if (ViewController != null && getTopViewController() != ViewController)
				throw new RuntimeException("Specified view controller is not the topmost view controller.");

			// Stays false only when nothing was popped, for example when the stop controller is
			// already on top, so actions and visibility are not recomputed.
			isNeedUpdate = false;
			while(this.mControllerStack.size() > 0)
			{
				ViewController controller = this.mControllerStack.peek();
				if (ViewControllerToStopOn == controller)
					break;

				this.mControllerStack.pop();
				detachViewController(controller, Programmatic);
				if (controller == ViewController)
				{
					isNeedUpdate = true;
					break;
				}

				isNeedUpdate = true;
			}

			// The new top restores its orientation, action bar and title.
			ViewController topViewController = getTopViewController();
			if (topViewController != null)
				adjustScreenOrientation(topViewController);

			if (topViewController != null && !isPopoverViewController(topViewController))
			{
				showActionBar(!topViewController.onEnableHideActionBar());
				visualiseViewControllerTitleAndIcon(null);
			}
		}
		else
		{
			// In this branch isNeedUpdate stays true, so actions and visibility are always
			// recomputed.
			this.mControllerStack.remove(ViewController);
			detachViewController(ViewController, Programmatic);
		}

		if (isNeedUpdate)
		{
			invalidateActions();
			adjustViewControllersVisibility();
		}
	}

	protected void popViewControllersUntilTopMostIs(ViewController ViewControllerToStopOn, boolean Programmatic)
	{
		popViewControllerImpl(null, ViewControllerToStopOn, Programmatic);
	}

	/**
	 * Searches down from the top for the first entry that is not a popover; returns null if the
	 * stack is empty or holds only popovers.
	 */
	public ViewController getTopViewController()
	{
		ViewController controller = null;

		for(int i = this.mControllerStack.size() - 1; i >= 0; i--)
		{
			ViewController candidate = this.mControllerStack.get(i);
			if (!isPopoverViewController(candidate))
			{
				controller = candidate;
				break;
			}
		}

		return controller;
	}

	/**
	 * Raw stack top, popovers included; actions and back handling use it, so an open popover gets
	 * them first.
	 */
	protected ViewController getTopViewControllerInternal()
	{
		ViewController controller = null;
		if (this.mControllerStack.size() > 0)
			controller = this.mControllerStack.peek();
		return controller;
	}

	public boolean isTopViewController(ViewController ViewController)
	{
		return ViewController == getTopViewController();
	}

	/**
	 * Every controller, including hidden ones, is told about the configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		for (ViewController ViewController : getAllViewControllers())
			ViewController.onConfigurationChanged(newConfig);
	}

	/**
	 * The raw top, which may be a popover, can consume back by returning true. Otherwise it is
	 * popped, unless it is the only entry, in which case the platform's default handling runs.
	 */
	@Override
	public void onBackPressed()
	{
		ViewController ViewController = getTopViewControllerInternal();
        if (ViewController != null ? !ViewController.onBackPressed() : true)
        {
			if (this.mControllerStack.size() > 1)
				popViewController(ViewController, false);
			else
				super.onBackPressed();
        }
	}

	/**
	 * In toolbar mode the menu key is passed to the top controller, and false keeps the platform
	 * menu from showing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = true;

		if( !hasBuiltinActionSupport() )
		{
			getTopViewController().onDeviceMenuButtonTouched();
			result = false;
		}
		
		return result;
	}

	/**
	 * This and the next three search callbacks forward to the top non-popover controller. With
	 * none, they return false, -1 or an empty query, or do nothing.
	 */
	boolean onSearchScopeClick(int ScopeID)
	{
		ViewController ViewController = getTopViewController();
		return ViewController != null ? ViewController.onSearchScopeClick(ScopeID) : false;
	}

	int currentSearchScope()
	{
		ViewController ViewController = getTopViewController();
		return ViewController != null ? ViewController.onGetCurrentSearchScope() : -1;
	}

	String initialSearchQuery(int ScopeID)
	{
		ViewController ViewController = getTopViewController();
		return ViewController != null ? ViewController.onGetInitialSearchQuery(ScopeID) : "";
	}

	void onSearchQueryTextChanged(int ScopeID, String Text)
	{
		ViewController ViewController = getTopViewController();
		if( ViewController != null )
			ViewController.onSearchQueryTextChanged(ScopeID, Text);
	}

	/**
	 * Looks the id up in the current action list, so ids with no matching item are ignored. A
	 * search item opens the dialog only when no inline search view exists. Other items go to the
	 * top non-popover controller.
	 */
	private void executeAction(int ActionID)
	{
		if( this.mActions != null )
		{
			ActionItem actionItem = this.mActions.findItem(ActionID);
			if( actionItem != null )
			{
				if (actionItem instanceof SearchActionItem)
				{
					if (this.mSearchView == null)
						invokeSearchDialog();
				}
				else
					getTopViewController().onActionSelected(actionItem);
			}
		}
	}

	/**
	 * False until a search item has been found in the current actions; after that the action list
	 * decides by the item's id.
	 */
	private boolean isSearchEnabled()
	{
		return this.mSearchActionItem != null? this.mActions.isActionEnabled(this.mSearchActionItem.getID()) : false;
	}

	/**
	 * With zero or one scope, system search starts directly. With more, a vertical dialog offers
	 * one button per scope, with ids starting at 1 in iteration order. Picking one reports that id
	 * to the controller and then starts the search. Example: scopes [All, Names] give buttons 1
	 * and 2.
	 */
	private void invokeSearchDialog()
	{
		if (isSearchEnabled())
		{
			ViewController ViewController = getTopViewController();
			if( ViewController != null )
			{
				Collection<String> scopes = ViewController.onGetSearchScopes();
				if (scopes.size() <= 1)
					onSearchRequested();
				else
				{
					CommonDialog dialog = new CommonDialog();
					CommonDialog.OnButtonClickListener listener = new CommonDialog.OnButtonClickListener()
					{
						@Override
						public void onClick(CommonDialog dialog, CommonDialog.ButtonItem button)
						{
							// A null button starts no search.
							if (button != null)
							{
								Activity.this.onSearchScopeClick(button.getID());
								onSearchRequested();
							}
						}
					};
					int index = 0;
					CommonDialog.ButtonItem[] buttons = new CommonDialog.ButtonItem[scopes.size()];
					for (String scope : scopes)
					{
						buttons[index] = new CommonDialog.ButtonItem(index + 1, scope);
						index++;
					}
					
					dialog.setButtons(buttons);
					dialog.setButtonsOrientation(CommonDialog.ButtonsOrientation.VERTICAL);
					dialog.setOnButtonClickListener(listener);
					dialog.show(this);
				}
			}
		}
	}

	private void invokeSearchOnTopViewController(String QueryText)
	{
		ViewController ViewController = getTopViewController();
		if( ViewController != null )
			ViewController.onSearch(QueryText);
	}

	/**
	 * Links the popover and its controller both ways before pushing, so dismissPopover can find
	 * the controller again.
	 */
	protected void showPopover(Popover Popover)
	{
		PopoverViewController controller = new PopoverViewController(Popover);
		Popover.setViewController(controller);
		Activity.this.pushViewController(controller);
	}

	/**
	 * Uses the controller stored by showPopover; popping it takes the popover branch and fires its
	 * onDismiss.
	 */
	protected void dismissPopover(Popover Popover, boolean Programmatic)
	{
		PopoverViewController ViewController = (PopoverViewController)Popover.getViewController();
		Activity.this.popViewController(ViewController, Programmatic);
	}

	/**
	 * Routes toolbar taps through the same executeAction used for menu selections.
	 */
	private class ToolbarActionListener implements Toolbar.OnActionListener
	{
		@Override
		public void action(int ItemID)
		{
			executeAction(ItemID);
		}
	}

	/**
	 * Presents a Popover as a stack entry: a dimmed container holding the content at its content
	 * size, closed by a tap on the container. It is its own dismiss listener, and it tells the
	 * popover whether the close came from code.
	 */
	private class PopoverViewController extends ViewController implements ViewController.OnDismissListener
	{
		private final Popover mPopover;

		public PopoverViewController(Popover Popover)
		{
			this.mPopover = Popover;
			setOnDismissListener(this);
		}

		/**
		 * The container gets 20 pixels of padding and a black background with alpha 100 of 255.
		 * The content sits inside a styled wrapper sized by generateContentViewLayoutParams.
		 */
		@Override
		protected View onCreateView(LayoutInflater Inflater, ViewGroup Container)
		{
			ContainerView view = new ContainerView(this.getContext());
			View contentView = this.mPopover.getContentView();
			view.setChildView(new WrapperView(getActivity(), contentView), generateContentViewLayoutParams());
			view.setPadding(20, 20, 20, 20);
			view.setBackgroundColor(Color.argb(100, 0, 0, 0 ));

			return view;
		}

		private ViewGroup.LayoutParams generateContentViewLayoutParams()
		{
			// The popover's content size is used directly as the layout width and height.
			Size ContentSize = this.mPopover.getContentSize();
			return new ViewGroup.LayoutParams(ContentSize.getWidth(), ContentSize.getHeight());
		}

		private class ContainerView extends SingleViewLayout
		{
			public ContainerView(Context Context)
			{
				super(Context);
				setBackgroundColor(Color.TRANSPARENT);
			}

			/**
			 * A touch that ends on the container and is not consumed by the content closes the
			 * popover as a user action. Returning true for every event keeps touches from reaching
			 * views below.
			 */
			@Override
			public boolean onTouchEvent( MotionEvent event )
			{
				if( event.getAction() == MotionEvent.ACTION_UP )
					Activity.this.popViewController(PopoverViewController.this, false);
				return true;
			}

			@Override
			@SuppressLint("DrawAllocation")
			protected void onMeasure(int absWidthSpec, int absHeightSpec)
			{
				super.onMeasure(absWidthSpec, absHeightSpec);
			}
		}

		/**
		 * Passes on whether the dismissal came from code or from the user.
		 */
		@Override
		public void onDismiss(ViewController Sender, EventInfo Info)
		{
			this.mPopover.popoverDismissed(Info.isProgrammatic());
		}
	
		private class WrapperView extends SingleViewLayout
		{
			public WrapperView(Context Context, View contentView)
			{
				// The wrapper applies the formElementPopoverStyle attribute around the popover
				// content.
				super(Context, null, R.attr.formElementPopoverStyle);
				setChildView(contentView);
			}
		}
	}

	public interface OnViewControllerPresentedListener
	{
		/**
		 * Called after the controller's view is added and its actions are updated;
		 * showViewControllerAsDialog does not call it.
		 */
		void onViewControllerPresented(ViewController Sender);
	}

	public interface OnViewControllerDismissedListener
	{
		/**
		 * Called after the controller's own dismiss listener and before the controller is
		 * disposed.
		 */
		void onViewControllerDismissed(ViewController Sender, EventInfo Info);
	}

	/**
	 * For activity completion we implement this interface
	 */
	public interface OnActivityCompletedListener
	{
		/**
		 * Called at most once per launchActivity, after super.onActivityResult, and only for the
		 * latest launch.
		 */
		void onActivityCompleted(int requestCode, int resultCode, Intent data);
	}

	public interface PermissionRequestListener
	{
		/**
		 * For each result with the shared request code, exactly one of these two methods is
		 * called.
		 */
		void onGranted();
		void onDenied();
	}

	/**
	 * Traces the uncaught exception, then defers to the handler that was the default when this one
	 * was built.
	 */
	static class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler
	{
		/**
		 * Created in the static initializer before this handler is installed, so it holds the
		 * earlier handler, not this one.
		 */
		private final Thread.UncaughtExceptionHandler mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();

		@Override
		public void uncaughtException(Thread t, Throwable e)
		{
			// Uncaught exceptions are traced and then handed to the previously installed handler.
			Application.trace("Global Exception Handler " + e.getMessage() + " Uncaught exception");
			// With no earlier handler, the process is killed, and exit status 10 follows if the
			// kill has not already ended it.
			if (this.mPreviousHandler != null)
				this.mPreviousHandler.uncaughtException(t, e);
			else
			{
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(10);
			}
		}
	}
}
