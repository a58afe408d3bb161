// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.NVUIFunction.
package nativecore;

import com.obvavia.drawing.ColorUtil;
import com.obvavia.longrange.NVUIFunction;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The definition's "ui" settings; a colour it doesn't set is the app's undefined colour.
 */
@Implements(NVUIFunction.class)
public class ShadowNVUIFunction {

    private static JSONObject ui() {
        JSONObject ui = App.definition != null ? App.definition.json.optJSONObject("ui") : null;
        return ui != null ? ui : new JSONObject();
    }

    @Implementation
    protected static boolean shouldAdjustWindowSizeForSoftKeyboard() {
        return ui().optBoolean("adjustWindowSizeForSoftKeyboard", true);
    }

    @Implementation
    protected static boolean shouldHideHomeButton() {
        return ui().optBoolean("hideHomeButton");
    }

    @Implementation
    protected static boolean shouldHideMainToolbar() {
        return ui().optBoolean("hideMainToolbar");
    }

    /** While a form session is open, or always when the builtin configuration says so. */
    @Implementation
    protected static boolean shouldShowFormSessionOrganizerButton() {
        return !App.sessions.isEmpty() || Builtin.get().flag("alwaysEnableFormSessionsOrganizer");
    }

    @Implementation
    protected static boolean shouldShowFullScreen() {
        return ui().optBoolean("fullScreen");
    }

    @Implementation
    protected static int tableHeaderBackgroundColor() {
        return ui().optInt("tableHeaderBackgroundColor", ColorUtil.UNDEFINED);
    }

    @Implementation
    protected static int toolbarBackgroundColor() {
        return ui().optInt("toolbarBackgroundColor", ColorUtil.UNDEFINED);
    }

    @Implementation
    protected static int toolbarForegroundColor() {
        return ui().optInt("toolbarForegroundColor", ColorUtil.UNDEFINED);
    }
}
