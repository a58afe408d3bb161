/*
 * Runs the main screen: a side menu next to a stack of form views, with a warning toolbar and a
 * status bar underneath. The NI_ methods push, pop and hide form controllers, each wrapped in a
 * FormViewController that is kept in mFormViewControllers and in the StackedViewGroup. After each
 * change, visualiseFormViewProperties refreshes the title, action bar items, search state and menu
 * visibility for the active form. Notification observers, registered in onCreateView and removed
 * in onDestroyView, report schema loading, finished operations and requests for the settings or
 * about screens. A launch URL passed to onApplicationResumed waits until the schema is ready and
 * is retried after each completed operation.
 */
package com.obvavia.longrange;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obvavia.Application;
import com.obvavia.CppRuntime;
import com.obvavia.EventInfo;
import com.obvavia.Log;
import com.obvavia.MultipleReferenceCountedObjectTracker;
import com.obvavia.Notification;
import com.obvavia.NotificationArgument;
import com.obvavia.NotificationObserver;
import com.obvavia.ObjectUtil;
import com.obvavia.ReferenceCountedObjectTracker;
import com.obvavia.SingleReferenceCountedObjectTracker;
import com.obvavia.StringUtil;
import com.obvavia.drawing.DefaultDimensions;
import com.obvavia.longrange.forms.FormCommandDisplayStyle;
import com.obvavia.longrange.forms.FormCommandPlacement;
import com.obvavia.longrange.forms.NVMenuItemSearchFeature;
import com.obvavia.longrange.privatemenu.SessionOrganizerViewController;
import com.obvavia.ui.ActionItem;
import com.obvavia.ui.ActionItemList;
import com.obvavia.ui.CommonDialog;
import com.obvavia.ui.ScreenFormFactor;
import com.obvavia.ui.SearchActionItem;
import com.obvavia.ui.StackedViewGroup;
import com.obvavia.ui.Toolbar;
import com.obvavia.ui.UIUtil;
import com.obvavia.ui.ViewController;

import java.util.ArrayList;
import java.util.Collection;

public class MainViewController extends ViewController
{
    /**
     * Built-in action IDs stay below ACTION_FORMCOMMAND_BEGIN. executeAction relies on that to
     * tell them apart from form command IDs, which start at that value.
     */
    private static final int ACTION_SHOWMENU      = 1;
    private static final int ACTION_SETTINGS      = 2;
    private static final int ACTION_REFRESHAPP    = 3;
    private static final int ACTION_DISCONNECT    = 4;
    private static final int ACTION_ABOUT    	  = 5;
    private static final int ACTION_SEARCH        = 6;
    private static final int ACTION_SESSIONMANAGEMENT = 7;
    private static final int ACTION_SESSIONCLOSE  = 8;
    private static final int ACTION_SHOW_OVERFLOWACTIONS = 9;
    /**
     * A form command's action ID is this base plus its index in the active form's primary
     * commands. For example, the third primary command (index 2) gets ID 10002, and executeAction
     * subtracts the base to find it again.
     */
    private static final int ACTION_FORMCOMMAND_BEGIN = 10000;
    /**
     * These buttons are shared by every instance and shown in the menu view's action area.
     * inittMenuViewActionsVisibility hides individual entries according to the built-in
     * configuration.
     */
    private static final Toolbar.ButtonItem[] mSystemActions = {
        new Toolbar.ButtonItem(ACTION_SETTINGS,   R.string.main_main_cmd_settings,            R.drawable.settings),
        new Toolbar.ButtonItem(ACTION_REFRESHAPP, R.string.main_main_cmd_reloadapp,           R.drawable.refresh),
        new Toolbar.ButtonItem(ACTION_DISCONNECT, R.string.main_main_cmd_disconnectsession,   R.drawable.cancel),
        new Toolbar.ButtonItem(ACTION_ABOUT,      R.string.main_main_cmd_about,               R.drawable.info),
    };
    
    private MainView           mMainView;
    private MenuView           mMenuView;
    private StackedViewGroup   mContentView;
    private ActionItemList     mActions;

    /**
     * A single observer instance is used for all notifications, so one removeObserver call in
     * onDestroyView unregisters every key added in onCreateView.
     */
    private final Observer  mObserver = new Observer();

    /**
     * Set to false for one visualisation pass when a form reacts to a size change, so that pass
     * leaves the menu as it is; visualiseFormViewProperties sets it back to true afterwards.
     */
    private boolean mAutoHideMenu = true;
    /**
     * Index into the active form's search commands. It starts at -1, and onSearch treats any
     * out-of-range value as 0.
     */
    private int    mCurrentSearchCommandIndex = -1;
    private String mLaunchingUrl = null;
    
    /**
     * These flags are static, so they outlive a destroyed view and carry one-time initialisation
     * and the menu visibility over to the next onCreateView.
     */
    private static boolean  mHasDoneOneTimeInit = false;
    private static boolean  mMenuVisibleInitially = false;
    private static boolean  mIsRunning = false;
    
    /**
     * mIsSchemaReady and mMenuIsReady are cleared when a schema retrieval starts and set when it
     * completes. They gate launch URL execution and the newer-schema check.
     */
    private boolean mIsSchemaReady;
    private boolean mMenuIsReady;
    /**
     * True while the settings screen pushed by presentSettings is showing; its dismiss listener
     * clears it.
     */
    private boolean mIsSettingOpen;
    
    private final SettingsViewController mSettingsViewController = new SettingsViewController();
    private final AboutViewController    mAboutViewController    = new AboutViewController();
    
    private final InternalListener mInternalListener = new InternalListener();
    private final ReferenceCountedObjectTracker<Bitmap> mViewIconTracker                = new SingleReferenceCountedObjectTracker<Bitmap>();
    private final ReferenceCountedObjectTracker<Bitmap> mFormActionImageTracker         = new MultipleReferenceCountedObjectTracker<Bitmap>();

    private final ArrayList<FormViewController> mFormViewControllers = new ArrayList<FormViewController>();

    private Runnable mOpenSearchRequest;
    
    public MainViewController()
    {
        // Starts with the listener that does nothing; presentSettings replaces it with one that
        // reports the result.
        mSettingsViewController.setOnDismissListener(mInternalListener);
    }
    
    private void initialiseActions()
    {
        // The list is built once and reused; updateFormActions later removes everything except
        // these four items.
        if (mActions == null)
        {
            ActionItem[] actions =
            {
                new ActionItem(ACTION_SHOWMENU, R.string.main_main_cmd_showappmenu, R.drawable.menu),
                new SearchActionItem(ACTION_SEARCH, android.R.id.empty, R.drawable.search), 
                new ActionItem(ACTION_SESSIONMANAGEMENT, "", R.drawable.windows),
                new ActionItem(ACTION_SESSIONCLOSE, "", R.drawable.cancel),                
            };
            
            mActions = new ActionItemList(actions);
            // Make search button will always represented on the main action bar.
            mActions.findItem(ACTION_SEARCH).setPlacement(ActionItem.Placement.SHOW_AS_ACTION_ALWAYS);
        }
    }
    
    /**
     * Asks native code for the active form handle and maps it to its Java controller. A handle of
     * 0 gives null, and so does a handle with no matching controller.
     */
    private FormViewController activeFormViewController()
    {
        long controller = _getActiveFormController();
        return controller != 0L ? findFormViewControllerForNativeFormController(controller) : null;
    }
    
    /**
     * Chooses the first search command whose search feature has focus. If none has focus, the
     * index keeps the value it already had, which visualiseFormViewProperties sets to 0 just
     * before this call.
     */
    private void findFocusedSearchCommand()
    {
        LongList commands = activeFormViewController().getSearchCommands();
        boolean found = false;
        for (int i=0; i < commands.size(); i++)
        {
            long searchFeature = NVMenuItem.getSearchFeature(commands.get(i));
            if (searchFeature != 0L && NVMenuItemSearchFeature.hasFocus(searchFeature))
            {
                mCurrentSearchCommandIndex = i;
                found = true;
                break;
            }
        }
        
        // When there is a 'search focus' condition, open 
        // the search automatically on behalf of the user.
        if (found)
            postOpenSearchRequest();
    }
    
    /**
     * Only one request can be pending at a time. A second call while one is queued does nothing,
     * so the panel opens once.
     */
    private void postOpenSearchRequest() 
    {
        if (mOpenSearchRequest == null)
        {
            mOpenSearchRequest = new Runnable()
            {
                @Override
                public void run()
                {
                    // Clear the outstanding request
                    mOpenSearchRequest = null;
                    MainViewController.this.openSearch();
                }
            };
            // Open the search panel after a short delay.
            Application.runOnMainThreadWithDelay(mOpenSearchRequest, 500);
        }
    }
    
    /**
     * visualiseFormViewProperties calls this before looking for focus again, so a request queued
     * for a previous form cannot open search on the new one.
     */
    private void cancelOpenSearchRequest()
    {
        if (mOpenSearchRequest != null)
        {
            Application.cancelRunOnMainThread(mOpenSearchRequest);
            mOpenSearchRequest = null;
        }
    }
    
    /**
     * Used after every push, pop or completed operation to bring the shared chrome in line with
     * the active form.
     */
    protected void visualiseFormViewProperties()
    {
        FormViewController fvc = activeFormViewController();

        if (fvc != null)
        {
            fvc.refresh();
    
            // Resets the search scope to the first command before findFocusedSearchCommand may
            // select a focused one.
            mCurrentSearchCommandIndex = 0;
    
            updateMainTitle();
            updateFormActions();
            cancelOpenSearchRequest();
            findFocusedSearchCommand();
            
            if (mAutoHideMenu)
            {
                // Show the menu only when an idle runtime has a blank form
                boolean formIsBlank = false;
                // The menu is shown only when the runtime is idle and the active form is blank. A
                // busy runtime, or a form that is not blank, hides it.
                if (NVOperationRuntime.isIdle(Sys.getOperationRuntime()))
                {
                    long formController = fvc.getFormController();
                    if (formController != 0L)
                        formIsBlank = ! NVFormController.isNotBlank(formController);
                }
                showMenu(formIsBlank);
            }
            mAutoHideMenu = true;
        }
        
        // These toolbar settings are applied even when there is no active form.
        getActivity().showActionBar(!NVUIFunction.shouldHideMainToolbar());
        getActivity().setActionBarBackgroundColor(NVUIFunction.toolbarBackgroundColor());
        getActivity().setActionBarForegroundColor(NVUIFunction.toolbarForegroundColor());
        getActivity().showFullScreen(NVUIFunction.shouldShowFullScreen());
    }
    
    // Returns a collection of ActionItem instances representing
    // the currently active menu commands.
    @Override
    protected ActionItemList onGetActions()
    {
        // Item visibility is recomputed on every call, because the home button, session organizer
        // and session close depend on the current form and configuration.
        initialiseActions();
     
        mActions.setActionVisible(ACTION_SHOWMENU, hasBuiltinActionSupport() && !NVUIFunction.shouldHideHomeButton());
        
        mActions.setActionVisible(ACTION_SESSIONMANAGEMENT, NVUIFunction.shouldShowFormSessionOrganizerButton());
        
        long formController = _getActiveFormController();
        
        boolean isFormSession = false;
        // The session close item is shown only when the active form is a form session; with no
        // active form it stays hidden.
        if(formController != 0L)
        {
            isFormSession = NVFormController.isFormSession(formController);
        }
        mActions.setActionVisible(ACTION_SESSIONCLOSE, isFormSession);

        return mActions;
    }
    
    @Override
    protected void onDeviceMenuButtonTouched()
    {
        // The menu switch is applied to this controller after it has been brought to the top.
        makeMeTopMostViewController();
        switchMenu();
    }
    
    // Called when an action belonging to this view has been selected.
    @Override
    protected void onActionSelected(ActionItem action)
    {
        int actionID = action.getID();

        if (action != null)
            executeAction(actionID);
    }
    
    @Override
    protected void onSearch(String searchQuery)
    {
        if (activeFormViewController() != null)
        {
            LongList commands = activeFormViewController().getSearchCommands();
            
            if (commands.size() > 0)
            {
                // Fall back to the first search command when the index is out of range
                int index = mCurrentSearchCommandIndex;
                if (index < 0 || index >= commands.size())
                {
                    index = 0;
                }
                
                // The query is stored as the command's search feature value before the command
                // runs, so onGetInitialSearchQuery returns it the next time search opens.
                long commandItem = commands.get(index);
                NVMenuItem.setSearchFeatureValue(commandItem, searchQuery);
                
                Sys.executeMenuItemWithParam(commandItem, searchQuery);
            }
        }
    }
    
    @Override
    protected void onSearchQueryTextChanged(int commandIndex, String searchQuery) 
    {
        LongList commands = activeFormViewController().getSearchCommands();
        // Indices outside the command list are ignored, so text typed for a scope that no longer
        // exists is dropped.
        if (commandIndex >= 0 && commandIndex < commands.size())
            NVMenuItem.setSearchFeatureValue(commands.get(commandIndex), searchQuery);
    }
    
    @Override
    protected boolean onSearchScopeClick(int index)
    {
        mCurrentSearchCommandIndex = index;
        return true;
    }
    
    @Override
    protected int onGetCurrentSearchScope()
    {
        return mCurrentSearchCommandIndex;
    }
    
    @Override
    protected String onGetInitialSearchQuery(int scopeIndex)
    {
        // Returns the stored value of the chosen scope's search feature. It returns an empty
        // string when the index is out of range or the command has no search feature.
        LongList commands = activeFormViewController().getSearchCommands();
        if (scopeIndex >= 0 && scopeIndex < commands.size())
        {
            long searchFeature = NVMenuItem.getSearchFeature(commands.get(scopeIndex));
            if (searchFeature != 0L)
                return NVMenuItemSearchFeature.getValue(searchFeature);
        }

        return "";
    }
    
    @Override
    protected Collection<String> onGetSearchScopes()
    {
        // The scope labels are the command texts in list order. The positions match the indices
        // that onSearchScopeClick stores and that onSearch uses.
        ArrayList<String> scopesArrayList = new ArrayList<String>();
        LongList commands = activeFormViewController().getSearchCommands();
        for (int i=0; i < commands.size(); i++)
        {
            scopesArrayList.add(NVMenuItem.getText(commands.get(i)));
        }
        return scopesArrayList;
    }

    @Override
    protected boolean onEnableHideActionBar()
    {
        return NVUIFunction.shouldHideMainToolbar();
    }
    
    private void executeAction(int actionID)
    {
        // IDs below the form command base go to the built-in handlers. Any other ID is turned back
        // into an index into the active form's primary commands.
        if (actionID < ACTION_FORMCOMMAND_BEGIN)
        {
            switch (actionID)
            {
                case ACTION_SHOWMENU:       switchMenu(); 
                                            break;
                case ACTION_SETTINGS:       executeSettings(); 
                                            break;
                case ACTION_REFRESHAPP:     executeRefreshSchema(); 
                                            break;
                case ACTION_DISCONNECT:     executeResetApplication(); 
                                            break;
                case ACTION_ABOUT:		    executeAbout();
                                            break;
                case ACTION_SESSIONMANAGEMENT: new SessionOrganizerViewController().showViewControllerAsDialog();
                                            break;
                case ACTION_SESSIONCLOSE: _closeCurrentFormSession();
                                            break;
                case ACTION_SHOW_OVERFLOWACTIONS: 
                    try
                    {
                        // Simulate a press of the menu key to show the overflow menu.
                        Runtime.getRuntime().exec("input keyevent 82");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                default:                    break;
            }
        }
        else
            Sys.executeMenuItem(activeFormViewController().getPrimaryCommands().get(actionID - ACTION_FORMCOMMAND_BEGIN));
    }
    
    private void inittMenuViewActionsVisibility() 
    {
        // INVISIBLE hides an entry but keeps its space in the layout, so the other entries do not
        // move.
        int refreshVisibility = NVBuiltinConfiguration.allowSchemaRefresh() 
                ? View.VISIBLE : View.INVISIBLE;
        mMenuView.setActionVisibility(ACTION_REFRESHAPP, refreshVisibility);
        
        int disconnectVisibility = NVBuiltinConfiguration.allowCloseAllForms() ? 
                View.VISIBLE : View.INVISIBLE;
        mMenuView.setActionVisibility(ACTION_DISCONNECT, disconnectVisibility);
        
        int settingsVisibility = NVBuiltinConfiguration.showSettingsItem() ? 
                View.VISIBLE : View.INVISIBLE;
        mMenuView.setActionVisibility(ACTION_SETTINGS, settingsVisibility);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        Context context = this.getContext();

        mMenuView = new MenuView(context);
        
        mMenuView.setOnCommandSelectedListener(mInternalListener);
        mMenuView.setOnMenuChangedListener(mInternalListener);
        // Restores the menu visibility that the previous view saved in onDestroyView; the first
        // view starts with the menu hidden.
        mMenuView.setVisibility(mMenuVisibleInitially ? View.VISIBLE : View.GONE);
        mMenuView.setActions(mSystemActions);
        mMenuView.setOnActionListener(mInternalListener);
        inittMenuViewActionsVisibility();

        mContentView = new StackedViewGroup(context);
        
        mMainView = new MainView(context);
        mMainView.setOrientation(LinearLayout.HORIZONTAL);
        // Both panes start with zero width and weight 1; MainView.onMeasure changes the content
        // weight on every measure.
        mMainView.addView(mMenuView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1F));
        mMainView.addView(mContentView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1F));
        
        LinearLayout masterView = new LinearLayout(context);
        WarningToolbar warningToolbar = new WarningToolbar(context);
        StatusBar statusBar = new StatusBar(context);
        
        masterView.setOrientation(LinearLayout.VERTICAL);
        // The main area takes all the height left over after the warning toolbar and the status
        // bar, which wrap their content.
        masterView.addView(mMainView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        masterView.addView(warningToolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f));
        masterView.addView(statusBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        
        registerWithMasterController();
        
        SharedUI.setStatusBar(statusBar);
        SharedUI.setWarningToolbar(warningToolbar);
        
        // The main menu is filled here only after _doInit has run once; before that,
        // onApplicationResumed performs the first initialisation.
        if (mHasDoneOneTimeInit)
        {
            populateMainMenu();
        }
        
        restoreFormIfExisted();
        
        mIsRunning = true;
        
        Notification.addObserver("LnsAppDefinitionRetrieveStarted", mObserver);
        Notification.addObserver("LnsAppDefinitionRetrieveCompleted", mObserver);
        Notification.addObserver("LnsOperationCompleted", mObserver);
        Notification.addObserver("LnsOpenApplicationSettings", mObserver);
        Notification.addObserver("LnsOpenApplicationAbout", mObserver);
        Notification.addObserver("LnsConsoleEnabledChanged", mObserver);
        Notification.addObserver("LnsClientLoggingEnabledChanged", mObserver);
        Notification.addObserver("LnsServerLoggingEnabledChanged", mObserver);
        
        return masterView;
    }
    
    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
    private void restoreFormIfExisted()
    {
    }
    
    private void registerWithMasterController()
    {
        _setMasterViewController();
    }
    
    @Override
    public void onDestroyView()
    {
        // Must run before mMenuView is cleared, because isMenuVisible reads mMenuView.
        mMenuVisibleInitially = isMenuVisible();
        
        mMainView = null;
        mMenuView = null;

        Notification.removeObserver(mObserver);

        // Editing on the active form is ended as the view goes away; with no active form nothing
        // is called.
        long formController = activeFormViewController() != null ? activeFormViewController().getFormController() : 0L;
        if (formController != 0L)
            NVFormController.endFormEditing(formController);
    }
    
    public boolean isMenuVisible()
    {
        return mMenuView.getVisibility() == View.VISIBLE;
    }
    
    @Override
    protected boolean onBackPressed()
    {
        // The handle is 0 when there is no active form or the form has no back command.
        long commandItem = activeFormViewController() != null ? activeFormViewController().getBackCommand() : 0L;
        
        boolean mustNavigateAway = NVSysCookieManager.alwaysNavigateAway();
        boolean allowNavigateAway = NVSysCookieManager.allowNavigateAway();

        // Order of handling: the form's back command first, then any LnsSysButtonDown observer.
        // After that, the app navigates away if that is allowed and otherwise shows an error. When
        // alwaysNavigateAway is set, all of these steps are skipped.
        if (! mustNavigateAway)
        {
            if (commandItem != 0L)
                // Invoke the menu command that has been specified
                // to be the 'back' menu item. 
                Sys.executeMenuItem(commandItem);
            else
            {
                boolean handled = Notification.isObserverExisted("LnsSysButtonDown");
                if (handled)
                {
                    SysBackButtonNotification info = new SysBackButtonNotification();
                    // The notification carries a SysBackButtonNotification, and the observer marks
                    // it handled. The result is read straight after posting, on the assumption
                    // that posting with true delivers it synchronously.
                    Notification.postNotification("LnsSysButtonDown", info, true);
                    handled = info.isHandled();
                }
                
                if (! handled)
                    if (! allowNavigateAway)
                    {
                        UIUtil.showMessage(R.string.main_main_error_backunsupported);
                    }
                    else
                        mustNavigateAway = true;
            }
        }

        if (mustNavigateAway)
        {   
            // The observer is registered before the disconnect starts, so the activity finishes
            // and the process ends once every form has closed.
            Notification.addObserver("LnsAllFormsClosed",
                    new NotificationObserver()
            {
                @Override
                public void notify(String notificationKey, NotificationArgument message)
                {
                    Application.getMainActivity().finish();
                    android.os.Process.killProcess(android.os.Process.myPid());                        
                }
            });
            _executeDisconnect(NVSysCookieManager.navigateAwayNoConfirmation());
        }
        
        // Always reports the back press as consumed, so the system never handles it itself.
        return true;
    }

    public void switchMenu()
    {
        showMenu(!isMenuVisible());
    }
    
    public void showMenu(boolean show)
    {
        // Does nothing when the requested state matches the current one, so repeated calls do not
        // rebuild the actions or trigger a new layout.
        if (show != isMenuVisible())
        {
            int visibility = show ? View.VISIBLE : View.GONE;
            
            // The menu carries the system buttons only when native code says the system menu is
            // visible; otherwise its action area is cleared.
            if (_systemMenuVisible())
            {
                mMenuView.setActions(mSystemActions);
                inittMenuViewActionsVisibility();
            }
            else
            {
                mMenuView.setActions(null);
            }
            
            mMenuView.setVisibility(visibility);

            // Causes MainView.onMeasure below to eventually be invoked.
            mMainView.requestLayout();
            
            // Each time the menu opens, it checks for a newer schema without showing errors.
            if (show)
            {
                Sys.checkIfNewerSchemaOnServerExists(false, true, null);
            }
        }
    }
    
    private void executeResetApplication()
    {
        _executeDisconnect(false);
    }

    private void executeRefreshSchema()
    {
        _executeRefreshSchema();
    }
    
    private void executeSettings()
    {
        _executeSettings();
    }
    
    private void executeAbout()
    {
        _executeAbout(); 
    }
    
    private void presentSettings(final long nvRequestInfo) 
    {
        // The settings screen is pushed before the request handle is retained and the listener
        // set; the listener only runs on dismissal.
        pushViewController(mSettingsViewController);
        
        // The native request object is retained because the dismiss listener uses it later. It is
        // released right after _onSettingsCompleted reports the chosen target profile.
        if (nvRequestInfo != 0L)
            CppRuntime.retainObject(nvRequestInfo);

        
        mSettingsViewController.setOnDismissListener(
                new ViewController.OnDismissListener() 
        {
            @Override
            public void onDismiss(ViewController dismissed, EventInfo eventInfo) 
            {
                SettingsViewController.ResultInfo result = 
                    ((SettingsViewController)dismissed).getResult();
                MainViewController.this.mIsSettingOpen = false;
                
                if (nvRequestInfo != 0L)
                {
                    MainViewController.this._onSettingsCompleted(nvRequestInfo, result.getNVTargetProfile());
                    CppRuntime.releaseObject(nvRequestInfo);
                }
            }
        });
        mIsSettingOpen = true;

        // The license agreement is shown the first time settings open. The flag is committed at
        // once, so it appears only once per install data set.
        SharedPreferences settings = Application.getSharedPreferences();
        if (!settings.getBoolean("hasShownLicenseAgreement", false))
        {
            showSofwareLicenseAgreement(null);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("hasShownLicenseAgreement", true);
            editor.commit();
        }
    }
    
    private void presentAbout(final long nvRequestInfo)
    {
        pushViewController(mAboutViewController);
        
        // With no native request the About screen shows with a dismiss listener that does nothing.
        if (nvRequestInfo != 0L)
        {
            CppRuntime.retainObject(nvRequestInfo);
            mAboutViewController.setOnDismissListener(new ViewController.OnDismissListener()
            {
                @Override
                public void onDismiss(ViewController dismissed, EventInfo eventInfo)
                {
                    if (nvRequestInfo != 0L)
                    {
                        MainViewController.this._onAboutCompleted(nvRequestInfo);
                        CppRuntime.releaseObject(nvRequestInfo);
                    }
                }
            });
        }
        else
            mAboutViewController.setOnDismissListener(mInternalListener);
    }
    
    private void ensureResourceCacheIsEmpty()
    {
        if (! Sys.getResourceManager().isCacheEmpty())
            Log.warn("ResourceManager", "Internal error - Resource cache is NOT empty.");
    }
    
    /**
     * Clears the menu first. The main menu is then shown only when schema initialisation has
     * completed, and the return value says whether that happened.
     */
    private boolean populateMainMenu()
    {
        mMenuView.reset();
        ensureResourceCacheIsEmpty();
        
        boolean shownMenu = Sys.isCurrentSchemaInitialisationStatusCompleted();
        if (shownMenu)
            mMenuView.showMainMenu();
        
        return shownMenu;
    }
    
    private void showSofwareLicenseAgreement(final Runnable onCompleted)
    {
        DisplaySoftwareLicenseViewController dlavc = 
                new DisplaySoftwareLicenseViewController();
        // Without a callback the dialog is shown with no dismiss listener attached.
        if (onCompleted != null)
            dlavc.setOnDismissListener(new ViewController.OnDismissListener()
            {
                @Override
                public void onDismiss(ViewController dismissed, EventInfo eventInfo)
                {
                    onCompleted.run();
                }
            });
        // The dialog is sized to the full screen for the current orientation.
        showViewControllerAsDialog(dlavc, DefaultDimensions.screenSizeTakingOrientationIntoAccount());
    }
    
    private void onSchemaLoadStarted()
    {
        mMenuIsReady = false;
        mIsSchemaReady = false;
    }
    
    private void onSchemaLoadCompleted()
    {
        // Reads settings that depend on the loaded schema before the readiness flags are set.
        ApplicationSettings.determineShouldUseOldMeasurementUnit();
        ApplicationSettings.determineShouldUseDialogModeDropDown();
        
        mMenuIsReady = true;
        mIsSchemaReady = true;
    }
    
    private void onOperationExecCompleted(long refOperation)
    {
        // The whole menu is rebuilt only when native code reports that the operation affected the
        // schema. Form properties and actions are refreshed after every operation.
        if (_shouldRevisualiseSchema(refOperation))
            visualiseSchema();
        
        visualiseFormViewProperties();
        invalidateActions();
        
        // Runs after the refresh, so a pending launch URL is attempted only once the schema is
        // ready.
        checkIfNewerSchemaOnServerExists(true, true);
        
        executeOperationIfLaunchingFromUrl();
    }
    
    private void visualiseSchema()
    {
        populateMainMenu();
    }
    
    private void adjustStatusBar()
    {
        SharedUI.adjustStatusBar();
    }
    
    public void checkIfNewerSchemaOnServerExists(boolean showError, boolean askToInstall)
    {
        // Skipped while a schema retrieval is in progress or before the first one has completed.
        if (mMenuIsReady)            
            Sys.checkIfNewerSchemaOnServerExists(showError, askToInstall, null);
    }
    
    public void onApplicationResumed(String launchingUrl)
    {
        // In case onApplicationResumed is called while we already have one
        // outstanding launchingUrl pending to be processed, we overwrite the 
        // old one!
        mLaunchingUrl = launchingUrl;
        
        // The first resume runs native initialisation. It processes the launch URL only through
        // the operation-completed path, after the schema becomes ready.
        if (! mHasDoneOneTimeInit)
        {
            mHasDoneOneTimeInit = true;
            _doInit();
        }
        else
            executeOperationIfLaunchingFromUrl();
    }
    
    private void executeOperationIfLaunchingFromUrl()
    {
        // While the schema is not ready, or settings or a message box is open, the URL stays
        // pending. It is tried again after the next completed operation or resume, and it is
        // cleared only once it has run.
        if (mLaunchingUrl != null && mLaunchingUrl.length() > 0)
        {
            if (mIsSchemaReady)
            {
                if (mIsSettingOpen)
                {
                    // The launch URL cannot be processed while the settings are open.
                    UIUtil.showMessage(R.string.main_message_unabletoexecutelaunchurl_settingsopen);
                }
                else if (CommonDialog.isAnyMessageBoxVisible())
                {
                    // Nor while a message box is showing.
                    UIUtil.showMessage(R.string.main_message_unabletoexecutelaunchurl_dialogopen);
                }
                else
                {
                    // Hide the menu before running the operation.
                    showMenu(false);
                    Sys.executeOperationSpecifiedByUrl(mLaunchingUrl);
                    mLaunchingUrl = null;
                }
            }
        }
    }
    
    private void updateMainTitle()
    {
        // Nothing is updated when there is no active form.
        long formController = activeFormViewController() != null ? activeFormViewController().getFormController() : 0L;
        if (formController != 0L)
        {
            NVFormController.FormTitlesAndIcon result = NVFormController.getFormTitlesAndIcon(formController);
            
            String title = "";
            String icon  = "";
            
            if (StringUtil.isNullOrEmpty(result.primaryTitle, true) && StringUtil.isNullOrEmpty(result.secondaryTitle, true)) 
            {
                // Both icon and title be set to an empty string and the menu title will be used 
            }
            else
            {
                // The titles are joined with " - ": primary "Orders" and secondary "Open" give
                // "Orders - Open"; an empty primary with secondary "Open" gives just "Open".
                if (result.primaryTitle != null) title = result.primaryTitle.trim();
                if (result.secondaryTitle != null)
                {
                    String subtitle = result.secondaryTitle.trim();
                    if (subtitle.length() > 0)
                    {
                        if (title.length() > 0) title = title + " - ";
                        title = title + subtitle;
                    }
                }
            }
            
            if (!StringUtil.isNullOrEmpty(result.icon, true)) icon = result.icon;
            
            // Fall back to the title and icon of the current menu, and then
            // to the application defaults.
            if (StringUtil.isNullOrEmpty(title, true) || StringUtil.isNullOrEmpty(icon, true)) 
            {
                String[ ] menuInfo = mMenuView.getCurrentTitleAndIcon();
                if (StringUtil.isNullOrEmpty(title, true))
                {
                    String menuTitle = menuInfo[0];
                    if (!StringUtil.isNullOrEmpty(menuTitle, true)) title = menuTitle;
                }
                if (StringUtil.isNullOrEmpty(icon, true))
                {
                    String menuIcon  = menuInfo[1];
                    if (!StringUtil.isNullOrEmpty(menuIcon, true)) icon = menuIcon.trim();
                }
            }
            
            // The last fallback after the form and the menu is the app's name; for the icon it is
            // the app icon below.
            if (StringUtil.isNullOrEmpty(title, true)) title = RC.S(R.string.app_name);

            final Drawable drawable = !StringUtil.isNullOrEmpty(icon, true)
                ? Sys.getResourceManager().getDrawableForDensity(icon, Application.getDensityDPI(), mViewIconTracker)
                : RC.D(R.drawable.app_icon);
            
            setTitleAndIcon(title, drawable);
        }
    }
    
    private void updateFormActions()
    {
        // Form commands are rebuilt from scratch each time. Images loaded for the previous form
        // are released before new ones are requested.
        initialiseActions();

        mActions.removeAllBut(new int[] { ACTION_SHOWMENU, ACTION_SEARCH, ACTION_SESSIONMANAGEMENT, ACTION_SESSIONCLOSE });
        mFormActionImageTracker.releaseAllObjects();
        
        long formController = activeFormViewController().getFormController();
        boolean hasOverflowAction = false;
        if (formController != 0L)
        {
            LongList commands = activeFormViewController().getPrimaryCommands();
            int commandsCount = commands.size();
            // Each command's action ID encodes its index i, so executeAction can find the same
            // command again as long as the primary command list has not changed.
            for (int i = 0; i < commandsCount; i++)
            {
                long commandItem = commands.get(i);
                
                String imageNameTemplate = NVMenuItem.getImage(commandItem);
                
                // The icon is tinted with the theme's action bar icon color.
                Drawable image = Sys.getResourceManager().getDrawable(imageNameTemplate, R.attr.actionBarIconColor, mFormActionImageTracker);

                String text = NVMenuItem.getText(commandItem);

                // Display style 1 shows the command without an image.
                if (NVFormController.effectiveCommandDisplayStyleForMenuItem(formController, commandItem) == FormCommandDisplayStyle.TEXTONLY)
                {
                    image = null;
                }
                ActionItem actionItem = new ActionItem(ACTION_FORMCOMMAND_BEGIN + i, text, image);
                
                ActionItem.Placement placement;
                // Placement 3 puts the command in the overflow area.
                if (NVFormController.effectiveCommandPlacementForMenuItem(formController, commandItem) != FormCommandPlacement.OVERFLOW_AREA) 
                {
                    placement = ActionItem.Placement.SHOW_AS_ACTION_IF_ROOM;
                }
                else
                {
                    placement = ActionItem.Placement.SHOW_IN_OVERFLOW_AREA;
                    hasOverflowAction = true;
                }
                
                if (placement != null)
                {
                    actionItem.setPlacement(placement);
                    mActions.add(actionItem);
                }
            }
            
            // Only add this overflow action item if so needed and the 
            // device on which we are running require us to do so.
            if (hasOverflowAction && ViewController.needManuallyAddingOverFlowActionItem())
                mActions.add(new ActionItem(ACTION_SHOW_OVERFLOWACTIONS, "", android.R.drawable.ic_menu_more));
        }
        
        // The search item is shown only when the platform action bar is supported and the form has
        // search commands. It is enabled whenever there are search commands.
        boolean hasSearchableCommand = activeFormViewController().getSearchCommands().size() > 0;

        if (hasBuiltinActionSupport())
            mActions.setActionVisible(ACTION_SEARCH, hasSearchableCommand);
        else
            mActions.setActionVisible(ACTION_SEARCH, false);

        mActions.enableAction(ACTION_SEARCH, hasSearchableCommand);
    }
    
    private void pushFormController(final long formController)
    {
        // A controller that already exists for this handle (for example one hidden earlier) is
        // shown again instead of being created a second time.
        FormViewController fvc = findFormViewControllerForNativeFormController(formController);
        if (fvc == null)
        {
            fvc = new FormViewController(getContext());
            fvc.setFormController(formController);
            // Registers the Java controller as the native form's UI peer before it joins the list
            // and the view stack.
            NVFormController.setUIPeer(formController, fvc);
            
            fvc.supportPrimaryActions(hasBuiltinActionSupport());
    
            mFormViewControllers.add(fvc);
            mContentView.addView(fvc);
        }
        else
            mContentView.enableVisible(fvc, true);
        
        visualiseFormViewProperties();
    }
    
    /**
     * Removes the controller from both the list and the view stack and then disposes of it. An
     * unknown handle does nothing and does not trigger a refresh.
     */
    private void popFormController(final long formController)
    {
        FormViewController fvc = findFormViewControllerForNativeFormController(formController);
        if (fvc != null)
        {
            mFormViewControllers.remove(fvc);
            mContentView.removeView(fvc);
            ObjectUtil.dispose(fvc);
            
            visualiseFormViewProperties();
        }
    }
    
    /**
     * Hiding keeps the controller in mFormViewControllers, so a later push with the same handle
     * makes it visible again.
     */
    private void hideFormController(final long formController)
    {
        FormViewController fvc = findFormViewControllerForNativeFormController(formController);
        if (fvc != null)
            mContentView.enableVisible(fvc, false);
    }
    
    /**
     * Linear search that compares the native handles; it returns the first match.
     */
    private FormViewController findFormViewControllerForNativeFormController(final long formControllerHandle)
    {
        for (FormViewController fvc : mFormViewControllers)
            if (fvc.getFormController() == formControllerHandle)
                return fvc;

        return null;
    }
    
    /**
     * A single object serves as the menu, dismiss and toolbar listener. Menu changes refresh the
     * title, and toolbar actions take the same path as action bar selections.
     */
    private class InternalListener implements 
        MenuView.OnCommandSelectedListener, 
        MenuView.OnMenuChangedListener,
        ViewController.OnDismissListener,
        Toolbar.OnActionListener
    {
        @Override
        public void onCommandSelected(long commandItem)
        {
            Sys.executeMenuItem(commandItem);
        }
        
        @Override
        public void onMenuChanged(long menuItem)
        {
            updateMainTitle();
        }
        
        @Override
        public void onDismiss(ViewController source, EventInfo eventInfo)
        {
        }
        
        @Override
        public void action(int actionID)
        {
            executeAction(actionID);
        }
    }

    /**
     * Dispatches on the notification key. Settings, about and operation-completed messages carry a
     * native object handle, obtained through getCppObject.
     */
    private class Observer implements NotificationObserver
    {
        @Override
        public void notify(String notificationKey, NotificationArgument message)
        {
            if (notificationKey.equals("LnsAppDefinitionRetrieveCompleted")) 
            {
                onSchemaLoadCompleted();
            }
            else if (notificationKey.equals("LnsOpenApplicationSettings")) 
            {
                presentSettings(message.getCppObject());
            }
            else if (notificationKey.equals("LnsOpenApplicationAbout")) 
            {
                presentAbout(message.getCppObject());
            }
            else if (notificationKey.equals("LnsAppDefinitionRetrieveStarted")) 
            {
                onSchemaLoadStarted();
            }
            else if (notificationKey.equals("LnsOperationCompleted"))
            {
                onOperationExecCompleted(message.getCppObject());
            }
            else if (notificationKey.equals("LnsConsoleEnabledChanged") ||
                     notificationKey.equals("LnsClientLoggingEnabledChanged") || 
                     notificationKey.equals("LnsServerLoggingEnabledChanged"))
            {
                adjustStatusBar();
            }
        }
    }
    
    private class MainView extends LinearLayout
    {
        private int _mContentViewWidth = 0;
        private int _mContentViewHeight = 0;
        
        public MainView(Context context)
        {
            super(context);
        }

        /**
         * With the menu visible, the content gets weight 2 against the menu's 1 only on extra
         * large screens in landscape. For example, a 900-pixel width gives a 300-pixel menu and
         * 600 pixels of content. In all other cases the content weight is 0 and the menu fills the
         * width.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            ScreenFormFactor formFactor = ScreenFormFactor.getScreenFormFactor();
            
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);
            
            boolean isPortraitMode = w < h;
            
            // A visible menu takes the whole width except on extra large screens in landscape.
            boolean menuTakesWholeWidth = isMenuVisible()
                    && !(formFactor == ScreenFormFactor.XLARGE && !isPortraitMode);
            
            ((LayoutParams)mContentView.getLayoutParams()).weight = menuTakesWholeWidth ? 0.0f : 2.0f;

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
            super.onLayout(changed, l, t, r, b);
            
            int w = mContentView.getMeasuredWidth();
            int h = mContentView.getMeasuredHeight();
            
            // The first layout only records the size, since both stored values are still 0. Later
            // layouts notify the forms when the content size differs from the last one.
            if (     (  _mContentViewWidth  > 0   
                     || _mContentViewHeight > 0 )
                && ! (  _mContentViewWidth  == w   
                     && _mContentViewHeight == h )
               )
            {
                // Size has changed so must tell all FormView controllers
                // to perform last minute layout adjustments using the
                // currently available size
                for (FormViewController fvc : mFormViewControllers)
                {
                    // If any form reports that it reacted to the size change, the next
                    // visualisation pass leaves the menu visibility alone.
                    if (fvc.fireOnSizeChange())
                        mAutoHideMenu = false;
                }
            }
            
            _mContentViewWidth = w;
            _mContentViewHeight = h;
        }
    }
    
    // Native routines ----------------------------------------------------------------
    
    private native void _doInit();
    
    /**
     * Public and static, so it can be called without an instance. onBackPressed passes the
     * no-confirmation setting, and the disconnect action passes false.
     */
    public static native void _executeDisconnect(boolean confirmation);
    
    private native void _executeRefreshSchema();
    
    private native void _executeSettings();
    private native void _executeAbout();
    
    private native void _closeCurrentFormSession();
    
    /**
     * Receives the request handle retained in presentSettings, together with the target profile
     * taken from the settings result.
     */
    private native void _onSettingsCompleted(long nvRequestInfo, long nvTargetProfile);
    private native void _onAboutCompleted(long nvRequestInfo);
    
    private native void _setMasterViewController();
    
    private native long _getActiveFormController();
    
    private native boolean _shouldRevisualiseSchema(long refOperation);
    
    private native boolean _systemMenuVisible();
    
    // NI Routines ----------------------------------------------------
    
    private void NI_setRootFormController(long formController)
    {
        pushFormController(formController);
    }
    
    /**
     * Routes to the same path as NI_setRootFormController, reusing an existing controller for the
     * handle if there is one.
     */
    private void NI_pushFormController(long formController)
    {
        pushFormController(formController);
    }
    
    private void NI_popFormController(final long formController)
    {
        popFormController(formController);
    }
    
    private void NI_hideFormController(final long formController)
    {
        hideFormController(formController);
    }    
    
    private void NI_showMenu(boolean bool)
    {
        showMenu(bool);
        // After an explicit show, automatic hiding stays enabled only when the runtime is idle. A
        // show while an operation is running is therefore kept through the next visualisation
        // pass.
        if (bool)
            mAutoHideMenu = NVOperationRuntime.isIdle(Sys.getOperationRuntime());
    }    
}
