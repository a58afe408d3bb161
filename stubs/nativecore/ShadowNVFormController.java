// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.NVFormController.
package nativecore;

import com.obvavia.longrange.FormViewController;
import com.obvavia.longrange.NVFormController;
import com.obvavia.longrange.forms.LRContainer;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NVFormController.class)
public class ShadowNVFormController {
    private static Form form(long handle) {
        return Handles.get(handle, Form.class);
    }

    @Implementation
    protected static int effectiveCommandPlacementForMenuItem(long nativeInstance, long commandInstance) {
        return Handles.get(commandInstance, MenuNode.class).placement;
    }

    @Implementation
    protected static void endFormEditing(long nativeInstance) {
        form(nativeInstance).finaliseEditing();
    }

    @Implementation
    protected static long getCurrentTab(long nativeInstance) {
        MenuNode tab = form(nativeInstance).currentTab;
        return tab != null ? tab.handle() : 0;
    }

    @Implementation
    protected static long getFormCommandSet(long nativeInstance) {
        return form(nativeInstance).commands.handle();
    }

    @Implementation
    protected static String getFormTabBarMode(long nativeInstance) {
        return form(nativeInstance).def.optString("tabBarMode");
    }

    @Implementation
    protected static long getFormTabSet(long nativeInstance) {
        MenuNode tabs = form(nativeInstance).tabs;
        return tabs != null ? tabs.handle() : 0;
    }

    @Implementation
    protected static LRContainer getFormView(long nativeInstance) {
        return (LRContainer) form(nativeInstance).root.peer;
    }

    @Implementation
    protected static FormViewController getUIPeer(long nativeInstance) {
        return (FormViewController) form(nativeInstance).uiPeer;
    }

    @Implementation
    protected static boolean isFormSession(long nativeInstance) {
        return form(nativeInstance).session != null;
    }

    @Implementation
    protected static boolean isNotBlank(long nativeInstance) {
        return !form(nativeInstance).isBlank();
    }

    @Implementation
    protected static void setUIPeer(long nativeInstance, FormViewController uIPeer) {
        form(nativeInstance).uiPeer = uIPeer;
    }

    /** Back on a form of a session closes it; the root form has no back command. */
    @Implementation
    protected static long _createDefaultBackCommandMenuItem(long formController) {
        if (form(formController).session == null)
            return 0;
        try {
            return MenuNode.command("", new JSONObject().put("close", true)).handle();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static Object[] _getFormTitlesAndIcon(long formController) {
        Form form = form(formController);
        return new Object[] {form.title("title"), form.title("subtitle"), form.title("icon")};
    }
}
