// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.privatemenu.SessionOrganizerViewController.
package nativecore;

import com.obvavia.longrange.privatemenu.SessionOrganizerViewController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The form sessions (App.sessions), one for each form opened from the main menu. */
@Implements(SessionOrganizerViewController.class)
public class ShadowSessionOrganizerViewController {
    /** Title and key of each session, one after the other. */
    @Implementation
    protected Object[] _getSessionList() {
        Object[] list = new Object[App.sessions.size() * 2];
        for (int i = 0; i < App.sessions.size(); i++) {
            list[2 * i] = App.sessions.get(i).title;
            list[2 * i + 1] = App.sessions.get(i).key;
        }
        return list;
    }

    @Implementation
    protected void _switchToSession(String sessionKey) {
        App.Session session = App.session(sessionKey);
        if (session != null)
            App.switchTo(session);
    }

    @Implementation
    protected void _closeSession(String sessionKey) {
        App.Session session = App.session(sessionKey);
        if (session != null) {
            App.closeSession(session);
            Core.post("LnsOperationCompleted", new App.Operation(false));
        }
    }

    @Implementation
    protected void _closeAll() {
        App.closeAllSessions();
        Core.post("LnsOperationCompleted", new App.Operation(false));
    }

    @Implementation
    protected boolean _isActive(String sessionKey) {
        return App.activeSession != null && App.activeSession.key.equals(sessionKey);
    }
}
