// Stand-in for the native library "ObvaviaMobileFramework": a script's opening or sharing of a document.
package nativecore.features;

import com.obvavia.longrange.appfeatures.OpenDocumentFeature;

import nativecore.Core;
import nativecore.DevicePeer;
import nativecore.Feature;
import nativecore.Form;
import nativecore.Java;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes the args' "text" to the documents folder's "file" and opens it in another app, or shares
 * it with "share".
 */
public final class OpenDocument implements Feature {
    @Override
    public void run(JSONObject args, Form form) throws Exception {
        File file = new File(Core.documentsFolder(), args.optString("file"));
        Files.write(file.toPath(), args.optString("text").getBytes(StandardCharsets.UTF_8));
        boolean share = args.optBoolean("share");
        Java.callStatic(OpenDocumentFeature.class, share ? "NI_shareFile" : "NI_openFile", file.getPath());
        DevicePeer.show(form, (share ? "Shared " : "Opened ") + file.getName());
    }
}
