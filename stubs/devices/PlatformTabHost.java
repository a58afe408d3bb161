// Stand-in for the device's tab host: the platform's own TabHost, in place of Robolectric's shadow of it.
package devices;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Shadows nothing, so a dialog's tab strip and its one shown page are the platform's. */
@Implements(TabHost.class)
public class PlatformTabHost extends ShadowViewGroup {
}
