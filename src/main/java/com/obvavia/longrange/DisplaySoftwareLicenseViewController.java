/*
 * Shows the license document bundled in the app's assets in a browser controller, under the
 * license window title.
 */
package com.obvavia.longrange;

public class DisplaySoftwareLicenseViewController extends BrowserViewController {

	// ------------------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------------------
	public DisplaySoftwareLicenseViewController() {
		super("/android_asset/documents/License.htm", R.string.main_aboutproduct_license_windowtitle);
	}	
}
