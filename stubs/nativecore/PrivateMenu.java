// Stand-in for the native library "ObvaviaMobileFramework": the user's private menu.
package nativecore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The private user menu: a tree of folders and items, each with its parameter array in the slots
 * the editors read. The menu object, its root folder and every item in the tree are in the handle
 * table, held by this section. Stored, imported and exported as {"items": [item...]}, an item as
 * {"type": ..., "params": [...], "children": [item...]} (children for folders only).
 */
public final class PrivateMenu implements Store.Section {
    /** The types and their parameter slots with their defaults; Boolean and Integer slots are never null. */
    static final Map<String, Object[]> SLOTS = new HashMap<>();

    static {
        // identifier, title
        SLOTS.put("folder", new Object[] {"", ""});
        // identifier, title, url, keep in cache, always show the navigation bar
        SLOTS.put("web", new Object[] {"", "", "", false, false});
        // identifier, title, host, port, SSL, url, url parameters, credential key, definition set,
        // program, menu, current library
        SLOTS.put("axes", new Object[] {"", "", "", 0, false, "", "", "", "", "", "", ""});
        // identifier, title, keep open, host, port, SSL, url, name, webroutine, technology service,
        // partition, language
        SLOTS.put("wam", new Object[] {"", "", false, "", 0, false, "", "", "", "", "", ""});
        // the web page: as the WAM with system in place of webroutine and technology service
        SLOTS.put("lansapage", new Object[] {"", "", false, "", 0, false, "", "", "", "", ""});
        // identifier, title, url, folder, keep open, credential key, root folder per credential,
        // local root folder
        SLOTS.put("doclib", new Object[] {"", "", "", "", false, "", false, ""});
    }

    /** A folder or an item of the private menu. */
    public static final class Item {
        public final String type;
        Object[] params;
        public final List<Item> children = new ArrayList<>();

        Item(String type, Object[] params) {
            this.type = type;
            this.params = fit(type, params);
        }

        public boolean isFolder() {
            return type.equals("folder");
        }

        public String title() {
            return (String) params[1];
        }

        /** Whether the item is somewhere below this one. */
        boolean contains(Item item) {
            for (Item child : children)
                if (child == item || child.contains(item))
                    return true;
            return false;
        }

        Item copy() {
            Item copy = new Item(type, params);
            for (Item child : children)
                copy.children.add(child.copy());
            return copy;
        }

        JSONObject save() throws JSONException {
            JSONObject json = new JSONObject().put("type", type).put("params", new JSONArray(params));
            if (isFolder())
                json.put("children", list(children));
            return json;
        }

        static Item load(JSONObject json) throws JSONException {
            String type = json.getString("type");
            if (!SLOTS.containsKey(type))
                throw new JSONException("no menu item type " + type);
            JSONArray params = json.optJSONArray("params");
            Object[] values = new Object[params != null ? params.length() : 0];
            for (int i = 0; i < values.length; i++)
                values[i] = params.get(i);
            Item item = new Item(type, values);
            if (item.isFolder())
                item.children.addAll(items(json.optJSONArray("children")));
            return item;
        }
    }

    /** The root folder, shown under the "Private" tab. */
    public final Item root = new Item("folder", new Object[] {"", "Private"});

    public static PrivateMenu get() {
        return Store.section("privateMenu", PrivateMenu::new);
    }

    private PrivateMenu() {
        Handles.add(this);
        Handles.add(root);
    }

    /** A new item of the type with its default parameters, not in the menu: its one reference is the caller's. */
    static long create(String type) {
        return Handles.add(new Item(type, null));
    }

    /** Puts the item at the end of the folder; the menu holds it. */
    void put(Item folder, Item item) {
        folder.children.add(item);
        Handles.retain(Handles.handleOf(item));
    }

    void delete(Item folder, int index) {
        release(folder.children.remove(index));
    }

    /** Moves the items from one folder to the end of another; a folder can't move into itself or below. */
    boolean move(Item from, List<Item> items, Item to) {
        for (Item item : items) {
            if (item == to || item.contains(to)) {
                Core.log("a folder can't move into itself: " + item.title());
                return false;
            }
        }
        for (Item item : items) {
            from.children.remove(item);
            to.children.add(item);
        }
        return true;
    }

    /** Puts deep copies of the items at the end of the folder. */
    void copy(List<Item> items, Item to) {
        List<Item> copies = new ArrayList<>();
        for (Item item : items)
            copies.add(item.copy());
        for (Item copy : copies) {
            to.children.add(copy);
            hold(copy);
        }
    }

    /** Adds the items of an imported menu to the root, after taking the root's items away when asked. */
    void add(JSONObject menu, boolean replace) throws JSONException {
        List<Item> items = items(menu.getJSONArray("items"));
        if (replace)
            while (!root.children.isEmpty())
                delete(root, 0);
        for (Item item : items) {
            root.children.add(item);
            hold(item);
        }
    }

    /** The folder's items in the stored form. */
    static JSONObject export(Item folder) throws JSONException {
        return new JSONObject().put("items", list(folder.children));
    }

    private static void hold(Item item) {
        Handles.add(item);
        for (Item child : item.children)
            hold(child);
    }

    private static void release(Item item) {
        for (Item child : item.children)
            release(child);
        Handles.release(Handles.handleOf(item));
    }

    /** The values in the type's slots: a missing or ill-typed value gives the slot's default. */
    static Object[] fit(String type, Object[] values) {
        Object[] slots = SLOTS.get(type);
        Object[] params = slots.clone();
        for (int i = 0; values != null && i < params.length && i < values.length; i++) {
            if (slots[i] instanceof Integer && values[i] instanceof Number)
                params[i] = ((Number) values[i]).intValue();
            else if (slots[i].getClass().isInstance(values[i]))
                params[i] = values[i];
        }
        return params;
    }

    private static JSONArray list(List<Item> items) throws JSONException {
        JSONArray list = new JSONArray();
        for (Item item : items)
            list.put(item.save());
        return list;
    }

    private static List<Item> items(JSONArray list) throws JSONException {
        List<Item> items = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++)
            items.add(Item.load(list.getJSONObject(i)));
        return items;
    }

    @Override
    public JSONObject save() throws JSONException {
        return export(root);
    }

    @Override
    public void load(JSONObject json) throws JSONException {
        if (json.has("items"))
            add(json, false);
    }
}
