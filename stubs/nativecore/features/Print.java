// Stand-in for the native library "ObvaviaMobileFramework": a script's printing.
package nativecore.features;

import com.obvavia.nativepeers.Printer;

import nativecore.Definition;
import nativecore.DevicePeer;
import nativecore.Feature;
import nativecore.Form;
import nativecore.Java;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;

/**
 * Prints the args' "parts", each {"text": ...}, {"html": ...} or {"image": a resource file}, in
 * the "orientation" (0 default, 1 portrait, 2 landscape): the printer shows its preview.
 */
public final class Print implements Feature {
    @Override
    public void run(JSONObject args, Form form) throws Exception {
        JSONArray parts = args.optJSONArray("parts");
        Object[] values = new Object[parts != null ? parts.length() : 0];
        for (int i = 0; i < values.length; i++) {
            JSONObject part = parts.optJSONObject(i);
            if (part.has("image"))
                values[i] = new Object[] {Printer.DATATYPE_IMAGEDATA,
                        Files.readAllBytes(new File(Definition.resourceFolder(), part.optString("image")).toPath())};
            else if (part.has("html"))
                values[i] = new Object[] {Printer.DATATYPE_HTMLTEXT, part.optString("html")};
            else
                values[i] = new Object[] {Printer.DATATYPE_PLAINTEXT, part.optString("text")};
        }
        DevicePeer printer = DevicePeer.start(form, args, Printer.class);
        Java.call(printer.peer, "NI_print", values, args.optInt("orientation"));
        printer.release();
        DevicePeer.show(form, "Printing " + values.length + " parts");
    }
}
