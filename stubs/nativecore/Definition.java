// Stand-in for the native library "ObvaviaMobileFramework" and the server's stand-in: an application definition.
package nativecore;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * An application definition as the server would send it, read from stubs/server/[schema].json:
 * the app's details, its main menu and its forms. Images the menus name are copied from the
 * server folder's images/ into the app's resource folder, as a retrieve would.
 */
public final class Definition {
    /** The app's details (NVApplicationAppObject). */
    public static final class Details {
        public final String developerId;
        public final String developerName;
        public final String schemaVersion;
        public final boolean showPrivateMenu;

        Details(JSONObject json) {
            developerId = json.optString("developerId");
            developerName = json.optString("developerName");
            schemaVersion = json.optString("schemaVersion");
            showPrivateMenu = json.optBoolean("showPrivateMenu");
        }
    }

    public final String schema;
    public final JSONObject json;
    public final Details details;
    public final MenuNode mainMenu;

    private Definition(String schema, JSONObject json) {
        this.schema = schema;
        this.json = json;
        details = new Details(json.optJSONObject("app") != null ? json.optJSONObject("app") : new JSONObject());
        Handles.add(details);
        mainMenu = MenuNode.list(json.optJSONArray("menu"));
    }

    /** Retrieves the definition of the profile's schema; null when the server can't be reached. */
    static Definition retrieve(Profiles.Profile profile) throws IOException, JSONException {
        if (!"localhost".equalsIgnoreCase(profile.server))
            return null;
        File file = new File(Core.serverFolder(), profile.schema + ".json");
        if (!file.isFile())
            return null;
        Definition definition = new Definition(profile.schema,
                new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        File images = new File(Core.serverFolder(), "images");
        File[] files = images.listFiles();
        File resources = resourceFolder();
        for (int i = 0; files != null && i < files.length; i++)
            Files.copy(files[i].toPath(), new File(resources, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return definition;
    }

    /** The app's resource folder, where the definition's images are kept. */
    public static File resourceFolder() {
        File folder = new File(Core.cacheFolder(), "resources");
        folder.mkdirs();
        return folder;
    }

    /** The form of the name, null when the definition has none. */
    public JSONObject form(String name) {
        JSONObject forms = json.optJSONObject("forms");
        return forms != null ? forms.optJSONObject(name) : null;
    }

    void unload() {
        mainMenu.unload();
        Handles.release(Handles.handleOf(details));
    }
}
