// Stand-in for the native library "ObvaviaMobileFramework": a menu item of an application definition.
package nativecore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu item, a form command or a tab: its text, image and children, and the action it runs.
 * Kept in the handle table while its definition is loaded.
 */
public final class MenuNode {
    /** A search feature: the value the user searched with, and whether it asks for the search. */
    public static final class SearchFeature {
        public final boolean focus;
        public String value = "";

        SearchFeature(boolean focus) {
            this.focus = focus;
        }
    }

    public final String text;
    public final String description;
    public final String image;
    public final boolean hidden;
    /** Form commands only: where the command shows (1 action bar, 2 toolbar, 4 back, 5 search). */
    public final int placement;
    /** What a tap runs: {"open": form}, {"close": true} or {"feature": name, "args": {...}}; null for a folder. */
    public final JSONObject action;
    public final SearchFeature search;
    public final List<MenuNode> children = new ArrayList<>();

    MenuNode(JSONObject json) {
        text = json.optString("text");
        description = json.optString("description");
        image = json.optString("image");
        hidden = json.optBoolean("hidden");
        placement = json.optInt("placement", 2);
        action = json.optJSONObject("tap");
        JSONObject search = json.optJSONObject("search");
        this.search = search != null ? new SearchFeature(search.optBoolean("focus")) : null;
        if (this.search != null)
            Handles.add(this.search);
        JSONArray children = json.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++)
            this.children.add(new MenuNode(children.optJSONObject(i)));
        Handles.add(this);
    }

    /** A command that runs the action, made by the core itself. */
    static MenuNode command(String text, JSONObject action) {
        JSONObject json = new JSONObject();
        try {
            json.put("text", text).put("tap", action);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return new MenuNode(json);
    }

    /** A list of items under no parent, such as a form's commands or tabs. */
    static MenuNode list(JSONArray items) {
        JSONObject json = new JSONObject();
        try {
            json.put("children", items != null ? items : new JSONArray());
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return new MenuNode(json);
    }

    public long handle() {
        return Handles.handleOf(this);
    }

    /** Takes this item and its children out of the handle table. */
    void unload() {
        for (MenuNode child : children)
            child.unload();
        if (search != null)
            Handles.release(Handles.handleOf(search));
        Handles.release(handle());
    }

    /** The command under this item whose texts make the path ("Orders/Find order"), or null. */
    MenuNode find(String path) {
        MenuNode node = this;
        for (String text : path.split("/")) {
            MenuNode next = null;
            for (MenuNode child : node.children)
                if (child.text.equals(text))
                    next = child;
            if (next == null)
                return null;
            node = next;
        }
        return node;
    }
}
