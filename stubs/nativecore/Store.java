// Stand-in for the native library "ObvaviaMobileFramework": what it keeps between starts.
package nativecore;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Keeps the settings, server profiles, credentials, the private user menu and the console in
 * memory, each as a section, and writes them all to one JSON file in the app's files folder when
 * the Java side asks for a save. The file is read at start.
 */
public final class Store {
    /** One part of what is kept, written to and read from its own key of the file. */
    public interface Section {
        JSONObject save() throws JSONException;

        void load(JSONObject json) throws JSONException;
    }

    static final String FILE_NAME = "obvavia-core.json";

    private static final Map<String, Section> sections = new LinkedHashMap<>();
    private static JSONObject loaded = new JSONObject();

    private Store() {
    }

    /**
     * The section kept under the name, made and given what the file holds for it (an empty object
     * when nothing) the first time it is asked for after a start.
     */
    public static synchronized <T extends Section> T section(String name, Supplier<T> make) {
        Section section = sections.get(name);
        if (section == null) {
            section = make.get();
            try {
                JSONObject json = loaded.optJSONObject(name);
                section.load(json != null ? json : new JSONObject());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            sections.put(name, section);
        }
        @SuppressWarnings("unchecked")
        T result = (T) section;
        return result;
    }

    /** Writes every section; what the file held for sections not asked for since the start stays. */
    public static synchronized void save() {
        try {
            JSONObject json = new JSONObject(loaded.toString());
            for (Map.Entry<String, Section> section : sections.entrySet())
                json.put(section.getKey(), section.getValue().save());
            Files.write(file().toPath(), json.toString(2).getBytes(StandardCharsets.UTF_8));
            loaded = json;
        } catch (JSONException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the file, as at start. */
    static synchronized void read() {
        sections.clear();
        loaded = new JSONObject();
        File file = file();
        if (file.exists()) {
            try {
                loaded = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (JSONException | IOException e) {
                Core.log("the stored settings can't be read: " + e.getMessage());
            }
        }
    }

    static File file() {
        return new File(Core.context().getFilesDir(), FILE_NAME);
    }
}
