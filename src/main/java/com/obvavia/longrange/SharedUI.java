package com.obvavia.longrange;

import android.content.Intent;
import android.net.Uri;

import com.obvavia.Application;
import com.obvavia.EventInfo;
import com.obvavia.PermissionHelper;
import com.obvavia.StringUtil;
import com.obvavia.ui.Activity;
import com.obvavia.ui.UIUtil;
import com.obvavia.ui.ViewController;

import java.util.ArrayList;

@SuppressWarnings("JniMissingFunction")
public class SharedUI {
    /**
     * Kept in creation order, and only the last entry decides what the indicator shows. Each
     * createBusyHandle call adds a new object, so identity comparisons in contains and remove
     * match exactly one entry.
     */
    private static final ArrayList<BusyHandle> mBusyHandles = new ArrayList<>();
    private static final Internal mInternal = new Internal();
    private static WarningToolbar mWarningToolbar;
    private static StatusBar mStatusBar;

    private static native void _emailClientLogFile();

    public static void initialiseActivity(Activity activity) {
        activity.addOnViewControllerPresentedListener(mInternal);
        activity.addOnViewControllerDismissedListener(mInternal);
    }

    public static BusyHandle createBusyHandle(boolean blockOnlyViewController, BusyHandle.BusyIndicatorStyle style, String text) {

        // A null controller means the handle blocks whatever is on top. Otherwise the handle
        // blocks only while the controller that was on top at creation time is still the top one.
        final ViewController viewController =
                (blockOnlyViewController ? Application.getMainActivity().getTopViewController() : null);

        BusyHandle busyHandle = new BusyHandle(
                viewController,
                style,
                text);

        mBusyHandles.add(busyHandle);

        // Refreshed at once so the new handle's style and text replace whatever indicator was
        // showing.
        updateBusyIndicatorDisplay();

        return busyHandle;
    }

    @SuppressWarnings("UnusedDeclaration") // Called from native side.
    private static BusyHandle NI_createBusyHandle(boolean blockOnlyViewController, int style, String text) {
        // Only the value 1 selects the top bubble; any other value, such as 0 or 2, falls back to
        // the dark screen.
        return createBusyHandle(
            blockOnlyViewController,
            (style == 1
                ? BusyHandle.BusyIndicatorStyle.BusyIndicatorStyle_TOPBUBBLE :
                BusyHandle.BusyIndicatorStyle.BusyIndicatorStyle_DARKSCREEN),
            text);
    }

    static void dismissBusyHandle(BusyHandle busyHandle) {

        // The contains check makes dismissing an unknown or already removed handle a no-op, so no
        // needless indicator refresh happens.
        if (mBusyHandles.contains(busyHandle)) {
            mBusyHandles.remove(busyHandle);
            updateBusyIndicatorDisplay();
        }
    }

    @SuppressWarnings("UnusedDeclaration") // Called from native side.
    private static void NI_dismissBusyHandle(BusyHandle busyHandle) {
        dismissBusyHandle(busyHandle);
    }

    /**
     * Earlier handles never affect the result. For example, with handles [A with no controller, B
     * tied to controller X] while Y is on top, B is last and X is not Y, so the indicator closes
     * even though A alone would block.
     */
    private static void updateBusyIndicatorDisplay() {
        final BusyHandle highestBusyHandle;

        if (mBusyHandles.size() > 0) {
            highestBusyHandle = mBusyHandles.get(mBusyHandles.size() - 1);
        }
        else {
            highestBusyHandle = null;
        }

        boolean mustBlock = false;

        ViewController appTopViewController;

        if (highestBusyHandle != null) {
            appTopViewController = Application.getMainActivity().getTopViewController();

            final ViewController targetViewController = highestBusyHandle.getAssociatedViewController();
            // Comparison is by reference against the activity's current top view controller, read
            // fresh on each call.
            if (targetViewController == null || targetViewController == appTopViewController) {
                mustBlock = true;
            }
        }

        if (mustBlock) {
            // Only the bubble style shows the handle's text; the dark-screen indicator is shown
            // without it.
            if (highestBusyHandle.getStyle() == BusyHandle.BusyIndicatorStyle.BusyIndicatorStyle_TOPBUBBLE) {
                UIUtil.showBubbleIndicatorView(highestBusyHandle.getIndicatorText());
            }
            else {
                UIUtil.showActivityIndicatorView();
            }
        }
        else {
            UIUtil.closeIndicatorView();
        }
    }

    static void setWarningToolbar(WarningToolbar warningToolbar) {
        mWarningToolbar = warningToolbar;
    }

    static void setStatusBar(StatusBar statusBar) {
        mStatusBar = statusBar;
    }

    public static void emailClientLogFile() {
        _emailClientLogFile();
    }

    public static void adjustStatusBar() {
        adjustIndicators();
    }

    public static void setStatusBarText(String text) {
        if(mStatusBar != null) {
            mStatusBar.setText(text);
        }

        adjustIndicators();
    }

    public static void clearStatusBar() {
        if(mStatusBar != null) {
            mStatusBar.setText(null);
        }

        if(mWarningToolbar != null) {
            // Clearing also hides the trial message that NI_showStatusBarTrialMessage can turn on.
            mWarningToolbar.showTrialMessage(false);
        }

        adjustIndicators();
    }

    protected static void NI_openURL(String strURL, @SuppressWarnings("UnusedParameters") int blockOnlyViewController) {

        try {

            if(strURL.startsWith("tel://")) {

                final Uri uri = Uri.parse("tel:" + StringUtil.ensureDoesNotStartWith(strURL, "tel://", false));

                // ACTION_CALL places the call directly and needs the call-phone permission, so it
                // is used only when the built-in configuration allows it. ACTION_DIAL just opens
                // the dialer with the number filled in.
                if(NVBuiltinConfiguration.allowCallPhone()) {
                    final Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(uri);

                    //request permissions if not already granted

                    PermissionHelper helper = PermissionHelper.create(PermissionHelper.PERMISSIONTYPE_CALLPHONE);
                    if(helper.checkPermission()) {
                        Application.launchActivity(intent);
                    } else {
                        // The call is deferred into the Runnable, so it starts only if the
                        // permission request's callback runs.
                        helper.requestPermission(new Runnable() {
                            @Override
                            public void run() {
                                Application.launchActivity(intent);
                            }
                        }, null);
                    }
                } else {
                    final Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(uri);
                    Application.launchActivity(intent);
                }


            }
            else {
                final Uri uri = Uri.parse(strURL);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                Application.launchActivity(intent);
            }
        }
        catch(Exception ex) {
            // Parse, permission and launch failures are all shown to the user here rather than
            // thrown back to the native caller.
            UIUtil.showError(ex);
        }
    }

    /**
     * Does nothing until a warning toolbar has been registered through setWarningToolbar.
     */
    protected static void NI_showStatusBarTrialMessage() {
        if(mWarningToolbar != null) {
            mWarningToolbar.showTrialMessage(true);
        }
    }

    protected static void NI_setStatusBarText(String text) {
        setStatusBarText(text);
    }

    protected static void NI_clearStatusBar() {
        clearStatusBar();
    }

    /**
     * The server log indicator is on when either server app logging or server system logging is
     * enabled. Settings are read on every call, so changes show only when a status bar method runs
     * again.
     */
    private static void adjustIndicators() {
        if(mWarningToolbar != null) {
            final boolean clientLoggingEnabled = ApplicationSettings.isClientLoggingEnabled();
            mWarningToolbar.showClientLogIndicator(clientLoggingEnabled);
            mWarningToolbar.showServerLogIndicator(ApplicationSettings.isServerAppLoggingEnabled() || ApplicationSettings.isServerSystemLoggingEnabled());
            mWarningToolbar.showDeveloperConsoleIndicator(ApplicationSettings.isConsoleEnabled());
        }
    }

    /**
     * A single static instance serves as both listeners for every activity passed to
     * initialiseActivity.
     */
    private static class Internal
            implements
            Activity.OnViewControllerDismissedListener,
            Activity.OnViewControllerPresentedListener {

        @Override
        public void onViewControllerPresented(ViewController viewController) {
            updateBusyIndicatorDisplay();
        }

        @Override
        public void onViewControllerDismissed(ViewController viewController, EventInfo eventInfo) {
            // The index only advances when nothing is removed, because remove(i) shifts the next
            // handle into slot i. For example, with [X, Y, X] and X dismissed, only Y is left.
            for (int i = 0; i < mBusyHandles.size(); ) {
                final BusyHandle currentHandle = mBusyHandles.get(i);

                final boolean isForCurrentViewController = (
                    currentHandle.getAssociatedViewController() == viewController);

                if (isForCurrentViewController) {
                    mBusyHandles.remove(i);
                }
                else {
                    i++;
                }
            }

            // Runs even when no handle was removed, because the top controller has changed and a
            // handle tied to the new top may now have to block.
            updateBusyIndicatorDisplay();
        }
    };
}
