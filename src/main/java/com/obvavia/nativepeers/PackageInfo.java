/*
 * Answers native queries for the app's display name, read as the package manager's label, and for
 * its build version from Sys.
 */
package com.obvavia.nativepeers;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.obvavia.Application;
import com.obvavia.NativePeer;
import com.obvavia.longrange.Sys;

public class PackageInfo extends NativePeer {
	/* package info protocol */
	protected static final String NI_displayName() {
		String sAppDisplayName = "";
		PackageManager pkgMgr = Application.getAppContext().getPackageManager();
		String sAppPackageName = Application.getAppContext().getPackageName();
		try {
			ApplicationInfo ai = pkgMgr.getApplicationInfo(sAppPackageName, 0);
			// A lookup failure or a missing ApplicationInfo yields the empty string.
			sAppDisplayName = (String) (ai != null ? pkgMgr.getApplicationLabel(ai) : "");
		} catch (Exception ex) {
			// Fall through for all error cases.
		}
		return sAppDisplayName;
	}
	
	protected static final String NI_buildVersion() {
		return Sys.getBuildVersion();
	}
}
