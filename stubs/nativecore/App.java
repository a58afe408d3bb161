// Stand-in for the native library "ObvaviaMobileFramework": the running application and its forms.
package nativecore;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The application the core runs: the current profile's definition, the main screen's root form,
 * and the form sessions (one for each form opened from the main menu, with the forms opened from
 * it on top). It drives the Java MainViewController as the native library does.
 */
public final class App {
    /** The forms opened from one main menu command, the last one on top. */
    public static final class Session {
        public final String key;
        public final String title;
        public final List<Form> forms = new ArrayList<>();

        Session(String key, String title) {
            this.key = key;
            this.title = title;
        }

        public Form top() {
            return forms.get(forms.size() - 1);
        }
    }

    /** The argument of LnsOperationCompleted: whether the operation changed the definition. */
    static final class Operation {
        final boolean schemaChanged;

        Operation(boolean schemaChanged) {
            this.schemaChanged = schemaChanged;
        }
    }

    /** The request argument of LnsOpenApplicationSettings and LnsOpenApplicationAbout. */
    static final class Request {
    }

    /** Markers for the runtime object manager, cache manager and operation runtime handles. */
    static final Object RUNTIME_OBJECT_MANAGER = new Object();
    static final Object CACHE_MANAGER = new Object();
    static final Object OPERATION_RUNTIME = new Object();

    /** The Java MainViewController, from _setMasterViewController. */
    static Object master;
    static Definition definition;
    static Form root;
    static final List<Session> sessions = new ArrayList<>();
    static Session activeSession;
    private static int sessionCount;

    private App() {
    }

    static void reset() {
        master = null;
        definition = null;
        root = null;
        sessions.clear();
        activeSession = null;
        sessionCount = 0;
        Handles.add(RUNTIME_OBJECT_MANAGER);
        Handles.add(CACHE_MANAGER);
        Handles.add(OPERATION_RUNTIME);
    }

    public static Definition definition() {
        return definition;
    }

    /** The form on top: the active session's, else the root form. */
    public static Form activeForm() {
        return activeSession != null ? activeSession.top() : root;
    }

    /** MainViewController._doInit: the first start of the app's runtime. */
    static void start() {
        Settings.postIndicators();
        // No licence is held, so the app runs as a trial.
        Java.callStatic("com.obvavia.longrange.SharedUI", "NI_showStatusBarTrialMessage");
        if (Profiles.get().current() == null)
            Core.post("LnsOpenApplicationSettings", new Request());
        else
            load();
    }

    /**
     * Retrieves the current profile's definition and shows its root form; when the server can't
     * be reached, the root form is empty and the status bar tells why.
     */
    static void load() {
        unload();
        Core.post("LnsAppDefinitionRetrieveStarted", 0L);
        Profiles.Profile profile = Profiles.get().current();
        try {
            definition = Definition.retrieve(profile);
        } catch (Exception e) {
            Core.log("the definition can't be read: " + e);
        }
        if (definition != null) {
            ConsoleLog.console("application " + profile.schema + " loaded from " + profile.server, ConsoleLog.INFO);
            Core.post("LnsAppDefinitionRetrieveCompleted", 0L);
        } else {
            ConsoleLog.console("server " + profile.server + " can't be reached for " + profile.schema, ConsoleLog.ERROR);
        }
        JSONObject rootDef = definition != null ? definition.form(definition.json.optString("root")) : null;
        root = new Form("", rootDef != null ? rootDef : new JSONObject(), "", null);
        master("NI_setRootFormController", root.handle());
        root.visualise();
        setStatusBarText(definition == null ? Core.text("main_message_noconnectivity") : null);
        // The old definition is gone whether or not a new one came: the menu is built again.
        Core.post("LnsOperationCompleted", new Operation(true));
    }

    /** Takes the definition and its forms away, popping every form off the main screen. */
    static void unload() {
        closeAllSessions();
        if (root != null) {
            master("NI_popFormController", root.handle());
            root.unload();
            root = null;
        }
        if (definition != null) {
            definition.unload();
            definition = null;
        }
    }

    static boolean isLoaded() {
        return definition != null;
    }

    /** Runs a menu item or a form command, with the query of a search. */
    static void execute(MenuNode item, String query) {
        Form from = activeForm();
        if (item != null && from != null && from.selectTab(item) && item.action == null) {
            Core.post("LnsOperationCompleted", new Operation(false));
            return;
        }
        if (item == null || item.action == null)
            return;
        boolean fromMainMenu = isInMainMenu(item);
        runAction(item.action, fromMainMenu ? null : from, query, item.text);
    }

    /**
     * Runs a tap action: opens a form (in a new session when there is no form it comes from),
     * closes the form it comes from, sets properties of the form's elements ({"set": {id:
     * {property: value}}}), or calls a device feature. What the user typed on the form is taken
     * first. The operation's end is posted.
     */
    public static void runAction(JSONObject action, Form from, String query, String title) {
        if (from != null)
            from.finaliseEditing();
        String open = action.optString("open", null);
        if (open != null) {
            JSONObject def = definition.form(open);
            if (def == null) {
                Core.log("no form " + open + " in the definition");
                return;
            }
            Session session = from != null && from.session != null ? from.session : null;
            if (session == null) {
                session = new Session("s" + (++sessionCount), title != null ? title : open);
                sessions.add(session);
                hideActive();
                activeSession = session;
            }
            Form form = new Form(open, def, query, session);
            session.forms.add(form);
            master("NI_pushFormController", form.handle());
            form.visualise();
        }
        else if (action.optBoolean("close")) {
            if (from != null && from.session != null)
                close(from);
        }
        else if (action.has("set")) {
            Form form = from != null ? from : activeForm();
            JSONObject set = action.optJSONObject("set");
            for (Iterator<String> ids = set.keys(); ids.hasNext();) {
                String id = ids.next();
                Element element = form.element(id);
                JSONObject properties = set.optJSONObject(id);
                for (Iterator<String> names = properties.keys(); names.hasNext();) {
                    String name = names.next();
                    element.values.put(name, properties.opt(name));
                }
                ElementSetup.setUp(element);
                element.visualise();
            }
        }
        else if (action.has("feature")) {
            try {
                Feature feature = (Feature) Java.construct(Java.load("nativecore.features." + action.getString("feature")));
                JSONObject args = action.optJSONObject("args");
                feature.run(args != null ? args : new JSONObject(), from != null ? from : activeForm());
            } catch (Exception e) {
                ConsoleLog.console("feature " + action.optString("feature") + " failed: " + e, ConsoleLog.ERROR);
            }
        }
        Core.post("LnsOperationCompleted", new Operation(false));
    }

    /** Closes the form; a session with no forms left goes, and the previous one shows. */
    static void close(Form form) {
        Session session = form.session;
        boolean wasActive = session == activeSession;
        session.forms.remove(form);
        if (session.forms.isEmpty()) {
            sessions.remove(session);
            if (wasActive)
                activeSession = sessions.isEmpty() ? null : sessions.get(sessions.size() - 1);
        }
        master("NI_popFormController", form.handle());
        form.unload();
        if (wasActive && activeSession != null && activeSession != session)
            master("NI_pushFormController", activeSession.top().handle());
    }

    static void closeSession(Session session) {
        while (sessions.contains(session))
            close(session.top());
    }

    static void closeAllSessions() {
        while (!sessions.isEmpty())
            closeSession(sessions.get(sessions.size() - 1));
    }

    /** Shows the session's forms in place of the active one's. */
    static void switchTo(Session session) {
        if (session == activeSession)
            return;
        hideActive();
        activeSession = session;
        master("NI_pushFormController", session.top().handle());
        Core.post("LnsOperationCompleted", new Operation(false));
    }

    static Session session(String key) {
        for (Session session : sessions)
            if (session.key.equals(key))
                return session;
        return null;
    }

    /** Closes every form and tells the Java side that all are closed. */
    static void disconnect() {
        closeAllSessions();
        Core.post("LnsAllFormsClosed", 0L);
        Core.post("LnsOperationCompleted", new Operation(false));
    }

    /** A launch URL names a main menu command by its texts: ...?command=Orders/Find%20order. */
    static void executeUrl(String url) {
        android.net.Uri uri = android.net.Uri.parse(url);
        String path = uri.getQueryParameter("command");
        MenuNode command = path != null && definition != null ? definition.mainMenu.find(path) : null;
        if (command == null) {
            Core.log("launch URL names no command: " + url);
            Core.post("LnsOperationCompleted", new Operation(false));
        }
        else
            execute(command, null);
    }

    private static void hideActive() {
        if (activeSession != null)
            master("NI_hideFormController", activeSession.top().handle());
    }

    private static boolean isInMainMenu(MenuNode item) {
        return definition != null && contains(definition.mainMenu, item);
    }

    private static boolean contains(MenuNode menu, MenuNode item) {
        for (MenuNode child : menu.children)
            if (child == item || contains(child, item))
                return true;
        return false;
    }

    static void setStatusBarText(String text) {
        Java.callStatic("com.obvavia.longrange.SharedUI", "NI_setStatusBarText", text);
    }

    /** Calls the MainViewController's NI_ method, if the main screen is there. */
    private static void master(String method, long handle) {
        if (master != null && handle != 0)
            Java.call(master, method, handle);
    }
}
