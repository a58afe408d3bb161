// Stand-in for the device's tab host: the platform's own TabHost.TabSpec, in place of Robolectric's shadow of it.
package devices;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Shadows nothing, so a tab's indicator and content are the platform's. */
@Implements(TabHost.TabSpec.class)
public class PlatformTabSpec {
}
