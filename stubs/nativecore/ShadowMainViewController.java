// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.MainViewController.
package nativecore;

import com.obvavia.longrange.MainViewController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(MainViewController.class)
public class ShadowMainViewController {
    @RealObject
    private MainViewController real;

    @Implementation
    protected void _setMasterViewController() {
        App.master = real;
    }

    @Implementation
    protected void _doInit() {
        App.start();
    }

    @Implementation
    protected long _getActiveFormController() {
        Form form = App.activeForm();
        return form != null ? form.handle() : 0;
    }

    @Implementation
    protected boolean _shouldRevisualiseSchema(long refOperation) {
        App.Operation operation = Handles.get(refOperation, App.Operation.class);
        return operation != null && operation.schemaChanged;
    }

    @Implementation
    protected boolean _systemMenuVisible() {
        return true;
    }

    @Implementation
    protected static void _executeDisconnect(boolean confirmation) {
        App.disconnect();
    }

    @Implementation
    protected void _executeRefreshSchema() {
        App.load();
    }

    @Implementation
    protected void _executeSettings() {
        Core.post("LnsOpenApplicationSettings", new App.Request());
    }

    @Implementation
    protected void _executeAbout() {
        Core.post("LnsOpenApplicationAbout", new App.Request());
    }

    @Implementation
    protected void _closeCurrentFormSession() {
        if (App.activeSession != null) {
            App.closeSession(App.activeSession);
            Core.post("LnsOperationCompleted", new App.Operation(false));
        }
    }

    /**
     * Keeps what the settings screens changed and makes the chosen profile current; a change, or
     * a definition not yet loaded, loads its definition.
     */
    @Implementation
    protected void _onSettingsCompleted(long nvRequestInfo, long nvTargetProfile) {
        Profiles.Profile target = Handles.get(nvTargetProfile, Profiles.Profile.class);
        boolean load = target != null && (target != Profiles.get().current() || !App.isLoaded());
        if (load)
            Profiles.get().select(target);
        Store.save();
        if (load)
            App.load();
    }
}
