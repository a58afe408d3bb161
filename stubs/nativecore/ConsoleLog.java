// Stand-in for the native library "ObvaviaMobileFramework": its trace, client log and developer console.
package nativecore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Traces go to standard output, and to the client log file while client logging is on. Console
 * entries (text, category 1 info to 4 user, time) are kept while the console is on.
 */
public final class ConsoleLog implements Store.Section {
    public static final int INFO = 1;
    public static final int WARNING = 2;
    public static final int ERROR = 3;
    public static final int USER = 4;

    /** One console entry. */
    public static final class Entry {
        public final String text;
        public final int category;
        public final long time;

        Entry(String text, int category, long time) {
            this.text = text;
            this.category = category;
            this.time = time;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    public static ConsoleLog get() {
        return Store.section("console", ConsoleLog::new);
    }

    public static File clientLogFile() {
        return new File(Core.documentsFolder(), "ClientLog.txt");
    }

    public static void trace(String text) {
        System.out.println("[core] " + text);
        if (Core.documentsFolder() != null && Settings.get().flag(Settings.CLIENT_LOGGING)) {
            try (FileWriter writer = new FileWriter(clientLogFile(), true)) {
                writer.write(System.currentTimeMillis() + " " + text + "\n");
            } catch (IOException e) {
                System.out.println("[core] the client log can't be written: " + e.getMessage());
            }
        }
    }

    /** Adds an entry while the console is on; the entry is traced as well. */
    public static void console(String text, int category) {
        trace(text);
        if (Settings.get().flag(Settings.CONSOLE))
            get().entries.add(new Entry(text, category, System.currentTimeMillis()));
    }

    public List<Entry> entries() {
        return entries;
    }

    @Override
    public JSONObject save() throws JSONException {
        JSONArray list = new JSONArray();
        for (Entry entry : entries)
            list.put(new JSONObject().put("text", entry.text).put("category", entry.category).put("time", entry.time));
        return new JSONObject().put("entries", list);
    }

    @Override
    public void load(JSONObject json) throws JSONException {
        JSONArray list = json.optJSONArray("entries");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            entries.add(new Entry(entry.getString("text"), entry.getInt("category"), entry.getLong("time")));
        }
    }
}
