/*
 * Holds one screen's state for the activity's controller stack: its attachment state, owning
 * activity, created view or dialog, title, icon and dismiss listener. The activity drives it
 * through the package-private methods (setState, setActivity, createView, destroyView,
 * createDialog, dismissDialog), and subclasses override the protected hooks, whose defaults do
 * nothing or return empty values. The public navigation methods forward to the owning activity and
 * do nothing while none is attached. The exceptions are those that cast getContext(), which fall
 * back to the main activity instead.
 */
package com.obvavia.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.obvavia.AppResourceManager;
import com.obvavia.Application;
import com.obvavia.EventInfo;
import com.obvavia.drawing.Size;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Base of every screen. A controller lives on the activity's controller stack, either presented
 * with its own view or as a dialog; the activity drives its state and hooks.
 */
public abstract class ViewController
{
	public enum State
	{
		DETACHED, PRESENTED, PRESENTED_DIALOG
	}

	public interface OnDismissListener
	{
		void onDismiss(ViewController sender, EventInfo info);
	}

	/**
	 * Null while detached. Most forwarding methods below check it and then skip their call.
	 */
	private Activity mActivity;
	/**
	 * Starts DETACHED and changes only through setState, which the activity calls as it presents
	 * or pops.
	 */
	private State mState = State.DETACHED;
	private View mView;
	private CommonDialog mDialog;
	private OnDismissListener mOnDismissListener;
	private boolean mEnableDuplicateInStack;
	/**
	 * Starts empty rather than null, so getTitle never returns null unless setTitleAndIcon is
	 * given null.
	 */
	private String mTitle = "";
	private Drawable mIcon;

	protected abstract View onCreateView(LayoutInflater inflater, ViewGroup container);

	protected void onDestroyView()
	{
	}

	protected void onPause()
	{
	}

	protected void onResume()
	{
	}

	protected void onConfigurationChanged(Configuration newConfig)
	{
	}

	protected boolean onBackPressed()
	{
		return false;
	}

	protected void onDeviceMenuButtonTouched()
	{
	}

	protected ActionItemList onGetActions()
	{
		return null;
	}

	protected void onActionSelected(ActionItem item)
	{
	}

	protected boolean onEnableHideActionBar()
	{
		return false;
	}

	protected void onSearch(String query)
	{
	}

	protected void onSearchQueryTextChanged(int scopeID, String text)
	{
	}

	protected boolean onSearchScopeClick(int scopeID)
	{
		return false;
	}

	protected int onGetCurrentSearchScope()
	{
		return -1;
	}

	protected String onGetInitialSearchQuery(int scopeID)
	{
		return "";
	}

	protected Collection<String> onGetSearchScopes()
	{
		// A new empty list on each call, so by default there are no search scopes and a caller may
		// change the list freely.
		return new ArrayList<String>();
	}

	/**
	 * Null lets the manifest decide the orientation.
	 */
	protected ScreenOrientation orientation()
	{
		return null;
	}

	State getState()
	{
		return mState;
	}

	void setState(State state)
	{
		mState = state;
	}

	void setActivity(Activity activity)
	{
		mActivity = activity;
	}

	public Activity getActivity()
	{
		return mActivity;
	}

	/**
	 * Once the controller has been popped this is the main activity.
	 */
	public Context getContext()
	{
		return mActivity != null ? mActivity : Application.getMainActivity();
	}

	View createView(LayoutInflater inflater, ViewGroup container)
	{
		// Kept so that getView returns the same view until destroyView clears it.
		mView = onCreateView(inflater, container);
		return mView;
	}

	View getView()
	{
		return mView;
	}

	void destroyView()
	{
		// The hook runs before mView is cleared, so a subclass can still reach getView() while
		// tearing down.
		onDestroyView();
		mView = null;
	}

	/**
	 * The dialog pops this controller when the user closes it; a dismissal the activity makes
	 * itself is reported as programmatic and ignored here.
	 */
	CommonDialog createDialog()
	{
		mDialog = new CommonDialog();
		mDialog.setOnDismissListener(new CommonDialog.OnDismissListener()
		{
			@Override
			public void onDismiss(CommonDialog dialog, EventInfo eventInfo, CommonDialog.ButtonItem buttonClicked)
			{
				if (!eventInfo.isProgrammatic() && mActivity != null)
					mActivity.popViewController(ViewController.this, false);
			}
		});
		return mDialog;
	}

	void dismissDialog()
	{
		if (mDialog != null)
		{
			// Nulling the field after dismissing makes a second dismissDialog call a no-op.
			mDialog.dismiss();
			mDialog = null;
		}
	}

	void invokeOnDismissListener(EventInfo info)
	{
		if (mOnDismissListener != null)
			mOnDismissListener.onDismiss(this, info);
	}

	public void setOnDismissListener(OnDismissListener listener)
	{
		mOnDismissListener = listener;
	}

	ActionItemList getActions()
	{
		return onGetActions();
	}

	boolean isActionsVisible()
	{
		return true;
	}

	boolean enableDuplicateInStack()
	{
		return mEnableDuplicateInStack;
	}

	public void setEnableDuplicateInStack(boolean enable)
	{
		mEnableDuplicateInStack = enable;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public Drawable getIcon()
	{
		return mIcon;
	}

	public void setTitle(int titleResId)
	{
		// Goes through setTitleAndIcon with the current icon, so the icon is kept and an attached
		// activity is told of the change.
		setTitleAndIcon(AppResourceManager.getString(titleResId), mIcon);
	}

	public void setTitleAndIcon(String title, Drawable icon)
	{
		mTitle = title;
		mIcon = icon;
		// The title and icon are stored even while detached. Only an attached activity is asked to
		// show them.
		if (mActivity != null)
			mActivity.visualiseViewControllerTitleAndIcon(this);
	}

	/**
	 * Uses getContext(), so a controller that has been popped still pushes onto the main activity
	 * rather than failing on a null field.
	 */
	public void pushViewController(ViewController viewController)
	{
		((Activity)getContext()).pushViewController(viewController);
	}

	public void popViewController()
	{
		if (mActivity != null)
			mActivity.popViewController(this, true);
	}

	/**
	 * Shows this controller on the main activity, not on mActivity, so it works before the
	 * controller is attached anywhere.
	 */
	public void showViewControllerAsDialog()
	{
		Application.getMainActivity().showViewControllerAsDialog(this);
	}

	public void showViewControllerAsDialog(ViewController viewController, Size size)
	{
		((Activity)getContext()).showViewControllerAsDialog(viewController, size);
	}

	/**
	 * Pops every controller above this one on its activity's stack.
	 */
	public void makeMeTopMostViewController()
	{
		if (mActivity != null)
			mActivity.popViewControllersUntilTopMostIs(this, true);
	}

	/**
	 * Does nothing while no activity is attached.
	 */
	public void invalidateActions()
	{
		if (mActivity != null)
			mActivity.invalidateActions();
	}

	public void openSearch()
	{
		if (mActivity != null)
			mActivity.openSearch();
	}

	public boolean hasBuiltinActionSupport()
	{
		return ((Activity)getContext()).hasBuiltinActionSupport();
	}

	public ScreenOrientation getCurrentScreenOrientation()
	{
		return ((Activity)getContext()).getCurrentScreenOrientation();
	}

	/**
	 * A device with a hardware menu key shows no overflow button of its own.
	 */
	public static boolean needManuallyAddingOverFlowActionItem()
	{
		return ViewConfiguration.get(Application.getAppContext()).hasPermanentMenuKey();
	}
}
