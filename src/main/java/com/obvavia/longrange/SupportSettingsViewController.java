/*
 * Builds the support settings screen: two client logging toggles, four actions on the client log
 * file and, when both the native runtime and the built-in configuration allow it, two server
 * logging toggles. Toggles start from ApplicationSettings, and their values are written back only
 * in onDestroyView, so a change takes effect once the screen is left. The four action items share
 * one ActionHandler, which dispatches by item id to the clear, view, share and copy methods. Each
 * of those first checks that the log file exists and shows a no-log-file message if it does not.
 */
package com.obvavia.longrange;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obvavia.Application;
import com.obvavia.EventInfo;
import com.obvavia.ObjectUtil;
import com.obvavia.io.FileUtil;
import com.obvavia.longrange.appfeatures.OpenDocumentFeature;
import com.obvavia.ui.CommonDialog;
import com.obvavia.ui.Popover;
import com.obvavia.ui.UIUtil;
import com.obvavia.ui.ViewController;

import java.io.File;

public class SupportSettingsViewController extends ViewController implements
    SettingsView.ViewControllerInterface {

    /**
     * Item ids tie the rows built in onCreateView to the lookups in onDestroyView and to the
     * ActionHandler switch; they must stay unique within this screen.
     */
    private static final int ITEM_CLIENT_ENABLELOGGING = 1;
    private static final int ITEM_CLIENT_VERBOSELOGGING = 2;
    private static final int ITEM_CLIENT_CLEAR_LOG = 3;
    private static final int ITEM_CLIENT_VIEW_LOG = 4;
    private static final int ITEM_CLIENT_SHARE_LOG = 5;
    private static final int ITEM_CLIENT_UPLOAD_LOG = 6;
    private static final int ITEM_SERVER_APPLOGGING = 7;
    private static final int ITEM_SERVER_SYSLOGGING = 8;

    /**
     * One instance serves all four action items; the clicked item's id chooses the action.
     */
    private final ActionHandler mActionHandler = new ActionHandler();
    private SettingsView mSettingsView;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        setTitle(R.string.main_supportsettings_windowtitle);
        SettingsView settingsView = new SettingsView(getContext());


        settingsView.addSectionHeader(0, R.string.main_supportsettings_sectiontitle_clientlogging);


        // Boolean rows take their starting state from the current settings; their edited values
        // are read back only when the view is destroyed.
        settingsView.addItem(
            ITEM_CLIENT_ENABLELOGGING,
            null,
            0,
            R.string.main_supportsettings_text_enableclientlogging,
            R.string.main_supportsettings_text_enableclientlogging_secondary,
            null,
            SettingsView.ValueType.BOOLEAN,
            null,
            ApplicationSettings.isClientLoggingEnabled(),
            true);

        settingsView.addItem(
            ITEM_CLIENT_VERBOSELOGGING,
            null,
            0,
                R.string.main_supportsettings_text_verboseclientlogging,
                R.string.main_supportsettings_text_verboseclientlogging_secondary,
            null,
            SettingsView.ValueType.BOOLEAN,
            null,
            ApplicationSettings.isVerboseClientLoggingEnabled(),
            true);

        settingsView.addItem(
            ITEM_CLIENT_CLEAR_LOG,
            null,
            0,
            R.string.main_supportsettings_text_clearlogfile,
            R.string.blank,
            RC.D(R.drawable.cancel, R.attr.defaultIconColor),
            SettingsView.ValueType.ACTION,
            null,
            mActionHandler,
            true);

        settingsView.addItem(
            ITEM_CLIENT_VIEW_LOG,
            null,
            0,
            R.string.main_supportsettings_text_viewlogfile,
            R.string.blank,
            RC.D(R.drawable.hardware_dock, R.attr.defaultIconColor),
            SettingsView.ValueType.ACTION,
            null,
            mActionHandler,
            true);

        settingsView.addItem(
            ITEM_CLIENT_SHARE_LOG,
            null,
            0,
            R.string.main_supportsettings_text_sharelogfile,
            R.string.blank,
            RC.D(R.drawable.email, R.attr.defaultIconColor),
            SettingsView.ValueType.ACTION,
            null,
            mActionHandler,
            true);

        settingsView.addItem(
                ITEM_CLIENT_UPLOAD_LOG,
                null,
                0,
                R.string.main_supportsettings_text_uploadlogfile,
                R.string.blank,
                RC.D(R.drawable.usb_32, R.attr.defaultIconColor),
                SettingsView.ValueType.ACTION,
                null,
                mActionHandler,
                true);



        // onDestroyView repeats this exact condition. If the two ever disagreed, it would look up
        // server items that were never added.
        if(Sys.clientCanControlServerLoggingSettings() && NVBuiltinConfiguration.showServerLoggingConfigSection()) {

            settingsView.addSectionHeader(0, R.string.main_supportsettings_sectiontitle_serverlogging);

            settingsView.addItem(
                ITEM_SERVER_APPLOGGING,
                null,
                0,
                R.string.main_supportsettings_text_appserverlog,
                R.string.main_supportsettings_text_appserverlog_secondary,
                null,
                SettingsView.ValueType.BOOLEAN,
                null,
                ApplicationSettings.isServerAppLoggingEnabled(),
                true);

            settingsView.addItem(
                ITEM_SERVER_SYSLOGGING,
                null,
                0,
                R.string.main_supportsettings_text_sysserverlog,
                R.string.main_supportsettings_text_sysserverlog_secondary,
                null,
                SettingsView.ValueType.BOOLEAN,
                null,
                ApplicationSettings.isServerSystemLoggingEnabled(),
                true);
        }


        mSettingsView = settingsView;
        return mSettingsView;
    }

    @Override
    protected void onDestroyView() {
        final SettingsView sv = mSettingsView;

        // Saved on teardown, so anything that reads these settings while the screen is still open
        // sees the old values.
        ApplicationSettings.setClientLoggingEnabled(sv.getItemByID(ITEM_CLIENT_ENABLELOGGING).getBooleanValue());
        ApplicationSettings.setVerboseClientLoggingEnabled(sv.getItemByID(ITEM_CLIENT_VERBOSELOGGING).getBooleanValue());

        // Same condition as in onCreateView, so the server items are only read when they were
        // created.
        if(Sys.clientCanControlServerLoggingSettings() && NVBuiltinConfiguration.showServerLoggingConfigSection()) {
            ApplicationSettings.setServerAppLoggingEnabled(sv.getItemByID(ITEM_SERVER_APPLOGGING).getBooleanValue());
            ApplicationSettings.setServerSystemLoggingEnabled(sv.getItemByID(ITEM_SERVER_SYSLOGGING).getBooleanValue());
        }

        // The view is disposed after its values are read, and the stored result replaces the
        // field.
        mSettingsView = ObjectUtil.dispose(mSettingsView);
    }

    @Override
    public void onInitSettingsViewController(SettingsView settingsView, SettingsView.SettingsItem settingsItem) {
    }

    /**
     * Reads the log path from the settings on each call and checks only whether the file exists,
     * not whether it is empty.
     */
    private boolean logExists() {
        String path = ApplicationSettings.getClientLogFilePath();
        File f = new File(path);
        return f.exists();
    }

    private void clearClientLog() {

        if(logExists()) {
            // The log path is read again when the dialog closes, and the file is deleted only when
            // the user chose Yes.
            CommonDialog.OnDismissListener onDismissListener = new CommonDialog.OnDismissListener() {

                @Override
                public void onDismiss(CommonDialog dialog, EventInfo eventInfo, CommonDialog.ButtonItem clickedButton) {
                    if (clickedButton == CommonDialog.BUTTON_YES) {
                        String filePath = ApplicationSettings.getClientLogFilePath();
                        File logFile = new File(filePath);
                        logFile.delete();
                        UIUtil.showMessage(R.string.main_supportsettings_clearclientlogging_executed);
                    }
                }
            };

            CommonDialog.askYesNo(
                getContext(),
                R.string.main_supportsettings_ask_shouldclearclientlogging,
                onDismissListener
            );
        } else {
            UIUtil.showMessage(R.string.main_supportsettings_message_nologfile);
        }
    }

    private void viewClientLog() {
        if(logExists()) {
            Context ctx = getContext();
            EditText content = new EditText(ctx);
            String filePath = ApplicationSettings.getClientLogFilePath();
            try {
                // The whole log is read into memory as text; a failure while reading is shown as
                // an error and no popover appears.
                content.setText(FileUtil.readAllText(filePath));
                // Without a key listener the keyboard cannot edit the text, so the EditText only
                // displays the log.
                content.setKeyListener(null);
                content.setBackgroundDrawable(null);
                content.setPadding(20,20,20,20);
                Popover popover = new Popover();
                popover.show(content);


            } catch(Exception ex) {
                UIUtil.showError(ex);
            }
        } else {
            UIUtil.showMessage(R.string.main_supportsettings_message_nologfile);
        }
    }

    private void shareClientLog() {
        if(logExists()) {
            // Hands the log path to OpenDocumentFeature with ACTION_SEND, so the user picks where
            // the file goes.
            OpenDocumentFeature.launchIntent(Intent.ACTION_SEND, ApplicationSettings.getClientLogFilePath());
        } else {
            UIUtil.showMessage(R.string.main_supportsettings_message_nologfile);
        }
    }

    /**
     * Copies the log to a ClientLog folder under the public Documents directory as client.log,
     * then asks the media scanner to index it. Nothing is copied unless external storage is
     * mounted.
     */
    private void uploadClientLog() {

        if(logExists()) {

            String externalStorageState = Environment.getExternalStorageState();

            if(Environment.MEDIA_MOUNTED.equals(externalStorageState)) {

                // Passing false and no text gives a dark-screen indicator that blocks whatever
                // controller is on top.
                final BusyHandle busyHandle = SharedUI.createBusyHandle(
                        false,
                        BusyHandle.BusyIndicatorStyle.BusyIndicatorStyle_DARKSCREEN,
                        null);

                //copy log to the public documents directory

                File targetDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "ClientLog");
                if(!targetDirectory.exists()) {
                    targetDirectory.mkdirs();
                }

                // Checked again because mkdirs can fail; in that case nothing is copied and no
                // message is shown.
                if(targetDirectory.exists()) {
                    try {
                        File sourceFile = new File(ApplicationSettings.getClientLogFilePath());
                        File targetFile = new File(targetDirectory, "client.log");
                        FileUtil.copy(sourceFile, targetFile);

                        // The completion callback may arrive off the main thread, so the UI work
                        // is posted to it.
                        MediaScannerConnection.scanFile(getContext(), new String[] {targetFile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String s, Uri uri) {

                                Application.runOnMainThread(
                                        new Runnable() {
                                    @Override
                                    public void run() {
                                        // The ready message appears only after the copy succeeded
                                        // and the scan finished.
                                        busyHandle.dismiss();
                                        UIUtil.showMessage(R.string.main_supportsettings_text_uploadlogfilereadymessage_android);
                                    }
                                }
                                        , false);
                            }
                        });

                    } catch(Exception ex) {
                        // Copy and scan errors are only traced, so the user gets no message in
                        // that case.
                        Application.trace(ex.getMessage());
                    }
                }
                // Reached on every path after the busy handle is created, including a failed copy
                // or a missing directory.
                busyHandle.dismiss();

            } else { // external storage is not mounted
                UIUtil.showMessage(R.string.main_supportsettings_message_uploadlogfileerror_android);
            }
        } else {
            UIUtil.showMessage(R.string.main_supportsettings_message_nologfile);
        }
    }

    /**
     * Ids that are not listed, such as the toggle rows, fall through and are ignored.
     */
    private class ActionHandler implements SettingsView.ActionHandler {
        @Override
        public void onRunAction(SettingsView settingsView, SettingsView.SettingsItem settingsItem) {

            switch (settingsItem.getId()) {
                case ITEM_CLIENT_CLEAR_LOG:
                    clearClientLog();
                    break;

                case ITEM_CLIENT_VIEW_LOG:
                    viewClientLog();
                    break;

                case ITEM_CLIENT_SHARE_LOG:
                    shareClientLog();
                    break;

                case ITEM_CLIENT_UPLOAD_LOG:
                    uploadClientLog();
                    break;
            }
        }
    }
}
