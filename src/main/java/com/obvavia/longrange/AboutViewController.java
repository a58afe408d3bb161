/*
 * Builds the About screen as a SettingsView with an About section of read-only text rows and a
 * Legal section of drill-down rows. Version and vendor details come from the runtime object
 * manager's schema when its handle is non-zero; otherwise each row shows the not-specified string.
 * Each drill-down row carries the view controller it opens through a
 * ViewControllerPresentationInfo. The view is kept in a field so that onDestroyView can dispose
 * it.
 */
package com.obvavia.longrange;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvavia.ObjectUtil;
import com.obvavia.StringUtil;
import com.obvavia.ui.ViewController;

public class AboutViewController extends ViewController implements SettingsView.ViewControllerInterface
{
    /**
     * Item IDs for the drill-down rows; the plain text rows all use ID 0.
     */
    private final static int ITEM_ACKNOWLEDGEMENT = 1;
    private final static int ITEM_DISCLAIMER = 2;
    private final static int ITEM_LICENSE = 3;
    private final static int ITEM_PRIVACY_POLICY = 4;

    private SettingsView mSettingsView;

    /**
     * These controllers are created once along with this controller and reused each time the view
     * is rebuilt; the disclaimer page name comes from the built-in configuration.
     */
    private final ViewController mDisclaimerViewController =
            new BrowserViewController("/android_asset/documents/" + NVBuiltinConfiguration.disclaimerDocument() + ".htm", R.string.main_aboutproduct_disclaimer_windowtitle);

    private final ViewController mAcknowledgementViewController =
            new BrowserViewController("/android_asset/documents/Acknowledgements.htm", R.string.main_aboutproduct_acknowledgements_windowtitle);

    private final ViewController mLicenseViewController = new DisplaySoftwareLicenseViewController();

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        setTitle(R.string.main_aboutproduct_windowtitle);

        final SettingsView view = new SettingsView(getContext());

        final long appSchema = NVRuntimeObjectManager.getSchemaDetails(Sys.getRuntimeObjectManager());

        String applicationVersion = RC.S(R.string.main_aboutproduct_text_notspecified);
        String vendor = RC.S(R.string.main_aboutproduct_text_notspecified);
        String vendorId = RC.S(R.string.main_aboutproduct_text_notspecified);

        // A zero schema handle means no details are available, so the three not-specified defaults
        // stay.
        if (appSchema != 0)
        {
            applicationVersion = NVApplicationAppObject.getSchemaVersion(appSchema);
            vendor = NVApplicationAppObject.getDeveloperName(appSchema);
            vendorId = NVApplicationAppObject.getDeveloperID(appSchema);
        }

        view.addSectionHeader(0, R.string.main_aboutproduct_sectiontitle_about);

        // The application version row appears only when the current server profile is not local.
        if (!NVServerProfile.isCurrentProfileLocal())
        {
            view.addItem(0, null, 0, R.string.main_aboutproduct_text_applicationversion, R.string.blank, null, SettingsView.ValueType.TEXT, null, applicationVersion, false);
        }

        // The vendor row and the runtime row each get two strings, name then ID and runtime level
        // then build version, handed to RotatingTextSettingsValueHandler, and each is made
        // non-editable through the item that addItem returns.
        view.addItem(0, null, 0, R.string.main_aboutproduct_text_softwarevendor, R.string.blank, null, SettingsView.ValueType.TEXT, RotatingTextSettingsValueHandler.Instance, new String[]{ vendor, vendorId }, true).setValueEditable(false);

        view.addItem(0, null, 0, R.string.main_aboutproduct_text_runtimeversion, R.string.blank, null, SettingsView.ValueType.TEXT, RotatingTextSettingsValueHandler.Instance, new String[]{ String.valueOf(Sys.getRuntimeLevel()), Sys.getBuildVersion() }, true).setValueEditable(false);

        view.addSectionHeader(0, R.string.main_aboutproduct_sectiontitle_legal);

        view.addItem(ITEM_ACKNOWLEDGEMENT, null, 0, R.string.main_aboutproduct_text_acknowledgments, R.string.blank, null, SettingsView.ValueType.DRILLDOWN, null, new SettingsView.ViewControllerPresentationInfo(mAcknowledgementViewController, true), true);
        view.addItem(ITEM_DISCLAIMER, null, 0, R.string.main_aboutproduct_text_disclaimer, R.string.blank, null, SettingsView.ValueType.DRILLDOWN, null, new SettingsView.ViewControllerPresentationInfo(mDisclaimerViewController, true), true);
        view.addItem(ITEM_LICENSE, null, 0, R.string.main_aboutproduct_text_license, R.string.blank, null, SettingsView.ValueType.DRILLDOWN, null, new SettingsView.ViewControllerPresentationInfo(mLicenseViewController, true), true);

        final String privacyPolicyUrl = NVBuiltinConfiguration.privacyPolicyUrl();
        if (!StringUtil.isNullOrEmpty(privacyPolicyUrl, true))
        {
            final BrowserViewController privacyPolicyViewController = new BrowserViewController(Uri.parse(privacyPolicyUrl), R.string.main_aboutproduct_text_privacypolicy_windowtitle);
            view.addItem(ITEM_PRIVACY_POLICY, null, 0, R.string.main_aboutproduct_text_privacypolicy, R.string.blank, null, SettingsView.ValueType.DRILLDOWN, null, new SettingsView.ViewControllerPresentationInfo(privacyPolicyViewController, true), true);
        }

        mSettingsView = view;

        return mSettingsView;
    }

    @Override
    protected void onDestroyView()
    {
        // The field takes whatever value ObjectUtil.dispose returns once the settings view has
        // been passed to it.
        mSettingsView = ObjectUtil.dispose(mSettingsView);
    }

    /*
     (non-Javadoc)

     @see SettingsView.ViewControllerInterface#onInitSettingsViewController(com.obvavia.longrange.SettingsView, com.obvavia.longrange.SettingsView.SettingsItem)
      */
    @Override
    public void onInitSettingsViewController(SettingsView parentView, SettingsView.SettingsItem item)
    {
    }

}
