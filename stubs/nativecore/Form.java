// Stand-in for the native library "ObvaviaMobileFramework": a form controller and its form.
package nativecore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A form opened from the definition: its elements under one root container, its command set and
 * tab set, its titles, the session it belongs to (none for the main screen's root form), and the
 * Java FormViewController that shows it.
 */
public final class Form {
    public final String name;
    public final JSONObject def;
    /** The query a search command opened the form with, "" when none. */
    public final String query;
    public final App.Session session;
    public final Element root;
    public final MenuNode commands;
    public final MenuNode tabs;
    public MenuNode currentTab;
    /** The Java FormViewController, set by NVFormController.setUIPeer. */
    public Object uiPeer;

    Form(String name, JSONObject def, String query, App.Session session) {
        this.name = name;
        this.def = def;
        this.query = query != null ? query : "";
        this.session = session;
        Handles.add(this);
        commands = MenuNode.list(def.optJSONArray("commands"));
        JSONArray tabs = def.optJSONArray("tabs");
        this.tabs = tabs != null ? MenuNode.list(tabs) : null;
        currentTab = this.tabs != null && !this.tabs.children.isEmpty() ? this.tabs.children.get(0) : null;
        JSONObject root = new JSONObject();
        try {
            root.put("type", "container").put("elements", def.optJSONArray("elements"));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        this.root = new Element(this, null, root);
    }

    public long handle() {
        return Handles.handleOf(this);
    }

    public String title(String key) {
        return def.optString(key).replace("{query}", query);
    }

    /** A blank form has no elements: the main screen shows its menu over it. */
    public boolean isBlank() {
        return root.children.isEmpty();
    }

    public List<Element> elements() {
        List<Element> all = new ArrayList<>();
        root.collect(all);
        return all;
    }

    /** The element whose definition has the id, or null. */
    public Element element(String id) {
        for (Element element : elements())
            if (id.equals(element.def.optString("id", null)))
                return element;
        return null;
    }

    /** Shows the form's elements on its FormViewController, as a visualise pass of the core does. */
    public void visualise() {
        if (uiPeer == null)
            return;
        Java.call(uiPeer, "NI_beginVisualiseForm");
        Java.call(uiPeer, "NI_doVisualiseForm", 0L);
        for (Element element : elements())
            element.visualise();
        Java.call(uiPeer, "NI_endVisualiseForm");
    }

    /** Ends the editing on every element, so that what the user typed reaches the core. */
    public void finaliseEditing() {
        for (Element element : elements())
            Java.call(element.peer, "NI_finaliseEditing");
    }

    /** Makes the tab current when it is one of the form's, showing its page; false when it isn't. */
    boolean selectTab(MenuNode tab) {
        if (tabs == null || !tabs.children.contains(tab))
            return false;
        currentTab = tab;
        visualise();
        return true;
    }

    void unload() {
        root.unload();
        commands.unload();
        if (tabs != null)
            tabs.unload();
        Handles.release(handle());
    }
}
