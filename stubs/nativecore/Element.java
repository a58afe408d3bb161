// Stand-in for the native library "ObvaviaMobileFramework": a form element's model.
package nativecore;

import com.obvavia.longrange.forms.LRElement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A form element as the core keeps it: its definition, the values the user gave it, and its Java
 * element, made with its no-argument constructor and bound to the element's handle.
 */
public final class Element implements Handles.Releasable {
    private static final Map<String, String> CLASSES = new HashMap<>();

    static {
        String forms = "com.obvavia.longrange.forms.";
        CLASSES.put("container", forms + "LRContainer");
        CLASSES.put("label", forms + "LRLabel");
        CLASSES.put("button", forms + "LRButton");
        CLASSES.put("checkbox", forms + "LRCheckbox");
        CLASSES.put("input", forms + "LRInputBox");
        CLASSES.put("image", forms + "LRImage");
        CLASSES.put("barcode", forms + "LRBarcode");
        CLASSES.put("map", forms + "LRMap");
        CLASSES.put("audio", forms + "LRAudioClip");
        CLASSES.put("doclib", forms + "LRDocumentLibrary");
        CLASSES.put("speech", forms + "LRSpeechRecognition");
        CLASSES.put("web", forms + "LRWebView");
    }

    public final Form form;
    public final Element parent;
    public final String type;
    public final JSONObject def;
    /** What the user gave the element, and what the core set on it since, by property. */
    public final Map<String, Object> values = new HashMap<>();
    public final List<Element> children = new ArrayList<>();
    public final LRElement peer;
    /** The element's "contextMenu" items, null when it has none. */
    public final MenuNode contextMenu;
    /** The element its "popover" shows, outside the container's layout; null when none. */
    public final Element popover;
    /** What the core keeps for the element's kind (search feature, annotation feature, ...), or null. */
    public Object feature;

    Element(Form form, Element parent, JSONObject def) {
        this.form = form;
        this.parent = parent;
        this.def = def;
        type = def.optString("type", "container");
        long handle = Handles.add(this);
        peer = (LRElement) Java.newPeer(Java.load(CLASSES.get(type)), handle);
        JSONArray elements = def.optJSONArray("elements");
        for (int i = 0; elements != null && i < elements.length(); i++) {
            Element child = new Element(form, this, elements.optJSONObject(i));
            children.add(child);
            Java.call(peer, "NI_addChild", child.peer);
        }
        JSONArray menu = def.optJSONArray("contextMenu");
        contextMenu = menu != null ? MenuNode.list(menu) : null;
        JSONObject popover = def.optJSONObject("popover");
        this.popover = popover != null ? new Element(form, this, popover) : null;
        ElementSetup.setUp(this);
    }

    public long handle() {
        return Handles.handleOf(this);
    }

    /** The element's text property, with the query that opened the form put in for {query}. */
    public String text(String name) {
        Object value = values.get(name);
        if (value != null)
            return value.toString();
        return def.optString(name).replace("{query}", form.query);
    }

    /** The value set on the element, else its definition's, else the fallback. */
    public Object value(String name, Object fallback) {
        if (values.containsKey(name))
            return values.get(name);
        return def.has(name) ? def.opt(name) : fallback;
    }

    public boolean flag(String name, boolean fallback) {
        return Boolean.TRUE.equals(value(name, fallback));
    }

    /** The element and every element under it, its popover's too. */
    void collect(List<Element> into) {
        into.add(this);
        for (Element child : children)
            child.collect(into);
        if (popover != null)
            popover.collect(into);
    }

    /** Shows the element's properties again, as after a change the core made. */
    public void visualise() {
        Java.call(peer, "NI_visualise", 0L);
    }

    void unload() {
        for (Element child : children)
            child.unload();
        if (popover != null)
            popover.unload();
        if (contextMenu != null)
            contextMenu.unload();
        if (feature != null)
            Handles.release(Handles.handleOf(feature));
        Handles.release(handle());
    }

    /** The Java element lets go of the core once its element is gone. */
    @Override
    public void released() {
        Java.call(peer, "NI_finalize");
    }
}
