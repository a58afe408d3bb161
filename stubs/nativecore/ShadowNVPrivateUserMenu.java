// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.NVPrivateUserMenu.
package nativecore;

import android.net.Uri;

import com.obvavia.longrange.NVPrivateUserMenu;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The private user menu (PrivateMenu) by handle. As the callers use them: getMenu, moveItems and
 * copyItems take the menu object first, moveItems then the items' folder; importMenu takes the
 * import dialog, the menu object, the URL and whether to replace the menu; exportMenu a folder.
 */
@Implements(NVPrivateUserMenu.class)
public class ShadowNVPrivateUserMenu {
    private static PrivateMenu.Item item(long handle) {
        return Handles.get(handle, PrivateMenu.Item.class);
    }

    private static List<PrivateMenu.Item> items(long[] handles) {
        List<PrivateMenu.Item> items = new ArrayList<>();
        for (long handle : handles)
            items.add(item(handle));
        return items;
    }

    @Implementation
    protected static long getPrivateUserMenu() {
        return Handles.handOut(PrivateMenu.get());
    }

    @Implementation
    protected static long getMenu(long menuItemId) {
        return Handles.handleOf(PrivateMenu.get().root);
    }

    @Implementation
    protected static boolean isInstanceOf(long nativeInstance) {
        return item(nativeInstance) != null;
    }

    @Implementation
    protected static boolean isFolder(long nativeInstance) {
        return item(nativeInstance).isFolder();
    }

    @Implementation
    protected static int getMenuChildNumber(long nativeInstance) {
        return item(nativeInstance).children.size();
    }

    @Implementation
    protected static long getMenuChildAtIndex(long nativeInstance, int index) {
        return Handles.handleOf(item(nativeInstance).children.get(index));
    }

    @Implementation
    protected static String getMenuText(long menuItemId) {
        return item(menuItemId).title();
    }

    /** Only these four names have an icon in the app. */
    @Implementation
    protected static String getMenuIcon(long menuItemId) {
        switch (item(menuItemId).type) {
            case "folder":
                return "folderbig";
            case "axes":
                return "terminalbig";
            case "doclib":
                return "filetransferbig";
            default:
                return "cloudbig";
        }
    }

    @Implementation
    protected static String getMenuType(long menuItemId) {
        return item(menuItemId).type;
    }

    @Implementation
    protected static Object[] getMenuParams(long menuItemId) {
        return item(menuItemId).params.clone();
    }

    @Implementation
    protected static void setMenuParams(long nativeInstance, Object[] params) {
        PrivateMenu.Item item = item(nativeInstance);
        item.params = PrivateMenu.fit(item.type, params);
    }

    @Implementation
    protected static long createNewWebSite() {
        return PrivateMenu.create("web");
    }

    @Implementation
    protected static long createNewAEXS5250Session() {
        return PrivateMenu.create("axes");
    }

    @Implementation
    protected static long createNewObvaviaWAM() {
        return PrivateMenu.create("wam");
    }

    @Implementation
    protected static long createNewObvaviaPage() {
        return PrivateMenu.create("lansapage");
    }

    @Implementation
    protected static long createNewFolder() {
        return PrivateMenu.create("folder");
    }

    @Implementation
    protected static long createNewDocumentLibrary() {
        return PrivateMenu.create("doclib");
    }

    @Implementation
    protected static long putItemInMenu(long nativeInstance, long menuItem) {
        PrivateMenu.get().put(item(nativeInstance), item(menuItem));
        return menuItem;
    }

    /** Answers the number of items left in the folder. */
    @Implementation
    protected static long deleteMenuChildAtIndex(long nativeInstance, int index) {
        PrivateMenu.get().delete(item(nativeInstance), index);
        return item(nativeInstance).children.size();
    }

    @Implementation
    protected static boolean moveItems(long nativeInstance, long sourceFolder, long[] menuItems, long targetMenu) {
        return PrivateMenu.get().move(item(sourceFolder), items(menuItems), item(targetMenu));
    }

    @Implementation
    protected static boolean copyItems(long nativeInstance, long[] menuItems, long targetMenu) {
        PrivateMenu.get().copy(items(menuItems), item(targetMenu));
        return true;
    }

    @Implementation
    protected static void saveToStorage(long nativeInstance) {
        Store.save();
    }

    /**
     * Opens what the item names, through the app's URL opening. The URL each type opens:
     * a website its url; a document library its url with its folder as further path;
     * a 5250 session, a WAM and a web page http[s]://host[:port]/path, where the path is the url
     * slot (a url slot that is a whole URL is taken as it is), with a query of the 5250 session's
     * url parameters ("p = v" lines) and definitionSet, program, menu, currentLibrary; of the WAM's
     * name, webroutine, technologyService, partition, language; of the web page's name, system,
     * partition, language; empty values left out.
     */
    @Implementation
    protected static boolean executeMenu(long menuItemId) {
        PrivateMenu.Item item = item(menuItemId);
        String url;
        switch (item.type) {
            case "web":
                url = (String) item.params[2];
                break;
            case "doclib":
                url = ((String) item.params[2]).isEmpty() ? "" : join((String) item.params[2], (String) item.params[3]);
                break;
            case "axes": {
                Uri.Builder builder = base(item, 2, 3, 4, 5);
                for (String line : builder != null ? ((String) item.params[6]).split("\n") : new String[0]) {
                    int equalsAt = line.indexOf('=');
                    if (equalsAt > 0)
                        builder.appendQueryParameter(line.substring(0, equalsAt).trim(), line.substring(equalsAt + 1).trim());
                }
                url = query(builder, item, "definitionSet", 8, "program", 9, "menu", 10, "currentLibrary", 11);
                break;
            }
            case "wam":
                url = query(base(item, 3, 4, 5, 6), item, "name", 7, "webroutine", 8, "technologyService", 9,
                        "partition", 10, "language", 11);
                break;
            case "lansapage":
                url = query(base(item, 3, 4, 5, 6), item, "name", 7, "system", 8, "partition", 9, "language", 10);
                break;
            default:
                return false;
        }
        if (url.isEmpty()) {
            Core.log("the private menu item " + item.title() + " names no URL");
            return false;
        }
        Java.callStatic("com.obvavia.longrange.SharedUI", "NI_openURL", url, 0);
        return true;
    }

    /** The http[s]://host[:port]/path of the item's host, port, SSL and path slots; null for no host and path. */
    private static Uri.Builder base(PrivateMenu.Item item, int host, int port, int ssl, int path) {
        String where = (String) item.params[path];
        if (where.contains("://"))
            return Uri.parse(where).buildUpon();
        if (((String) item.params[host]).isEmpty() && where.isEmpty())
            return null;
        int number = (Integer) item.params[port];
        return Uri.parse(join(((Boolean) item.params[ssl] ? "https://" : "http://") + item.params[host]
                + (number > 0 ? ":" + number : ""), where)).buildUpon();
    }

    /** The URL with the named slots' non-empty values as its query: name, slot, name, slot...; "" for none. */
    private static String query(Uri.Builder builder, PrivateMenu.Item item, Object... namesAndSlots) {
        if (builder == null)
            return "";
        for (int i = 0; i < namesAndSlots.length; i += 2) {
            String value = (String) item.params[(Integer) namesAndSlots[i + 1]];
            if (!value.isEmpty())
                builder.appendQueryParameter((String) namesAndSlots[i], value);
        }
        return builder.build().toString();
    }

    /** The URL with the path after it, one "/" between them. */
    private static String join(String url, String path) {
        return path.isEmpty() ? url : url.replaceAll("/$", "") + "/" + path.replaceAll("^/", "");
    }

    /**
     * The server's stand-in: http://localhost/NAME names stubs/server/NAME, a menu in the stored
     * form; any other URL, or a file that isn't such a menu, fails. The result comes later, to
     * NI_onImportPrivateMenuFinished of the import dialog.
     */
    @Implementation
    protected static void importMenu(Object nativeInstance, long privateUserMenu, String url, boolean deleteExisting) {
        boolean success;
        try {
            URI uri = new URI(url);
            String name = new File(uri.getPath()).getName();
            if (!"localhost".equalsIgnoreCase(uri.getHost()) || name.isEmpty())
                throw new java.io.IOException("the server can't be reached");
            File file = new File(Core.serverFolder(), name);
            PrivateMenu.get().add(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)),
                    deleteExisting);
            success = true;
        } catch (Exception e) {
            Core.log("the private menu can't be imported from " + url + ": " + e);
            success = false;
        }
        boolean result = success;
        Java.later(() -> Java.call(nativeInstance, "NI_onImportPrivateMenuFinished", result));
    }

    /** Writes the folder's items, in the form an import reads, to PrivateMenu.json in the cache folder and shares it. */
    @Implementation
    protected static void exportMenu(long nativeInstance) {
        File file = new File(Core.cacheFolder(), "PrivateMenu.json");
        try {
            Files.write(file.toPath(), PrivateMenu.export(item(nativeInstance)).toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Core.log("the private menu can't be exported: " + e);
            return;
        }
        Java.callStatic("com.obvavia.longrange.appfeatures.OpenDocumentFeature", "NI_shareFile", file.getPath());
    }
}
