// Stand-in for the native library "ObvaviaMobileFramework": a script's e-mail.
package nativecore.features;

import com.obvavia.nativepeers.MailComposer;

import nativecore.Core;
import nativecore.DevicePeer;
import nativecore.Feature;
import nativecore.Form;
import nativecore.Java;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Opens the mail composer with the args' "to", "cc", "bcc", "subject", "body" ("html" when the
 * body is HTML) and an "attachment" {"name", "text"} the script writes to a temporary file. How
 * the composer ends shows on the form's "result" label (ShadowMailComposer).
 */
public final class Mail implements Feature {
    @Override
    public void run(JSONObject args, Form form) throws Exception {
        Object[] paths = {};
        Object[] names = {};
        JSONObject attachment = args.optJSONObject("attachment");
        if (attachment != null) {
            File file = new File(Core.tempFolder(), attachment.optString("name"));
            Files.write(file.toPath(), attachment.optString("text").getBytes(StandardCharsets.UTF_8));
            paths = new Object[] {file.getPath()};
            names = new Object[] {attachment.optString("name")};
        }
        DevicePeer composer = DevicePeer.start(form, args, MailComposer.class);
        boolean shown = (Boolean) Java.call(composer.peer, "NI_show", strings(args.optJSONArray("to")), strings(args.optJSONArray("cc")),
                strings(args.optJSONArray("bcc")), args.optString("subject"), args.optString("body"), args.optBoolean("html"), paths, names);
        composer.show(shown ? "Mail: composing" : "Mail: can't be sent");
        if (!shown)
            composer.release();
    }

    static String[] strings(JSONArray array) {
        String[] strings = new String[array != null ? array.length() : 0];
        for (int i = 0; i < strings.length; i++)
            strings[i] = array.optString(i);
        return strings;
    }
}
