// Stand-in for the native library "ObvaviaMobileFramework": what its barcode features do with the barcodes read.
package nativecore.features;

import com.obvavia.barcode.BarcodeFormat;

import nativecore.Element;
import nativecore.Feature;
import nativecore.Form;
import nativecore.Handles;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A barcode feature started from a form, the native object behind its Java peer: the barcodes read
 * show on the form's label named by the "label" argument, as "text (FORMAT)" each.
 */
public abstract class BarcodeFeature implements Feature {
    private Form form;
    private String label;
    private final List<String> reads = new ArrayList<>();
    protected long handle;

    /** Keeps where to show the reads, and puts the feature in the handle table. */
    protected void start(JSONObject args, Form form) {
        this.form = form;
        label = args.optString("label");
        handle = Handles.add(this);
    }

    public void read(String text, int format) {
        BarcodeFormat name = BarcodeFormat.fromInt(format);
        reads.add(text + " (" + (name != null ? name : format) + ")");
        show(String.join(", ", reads));
    }

    /** The scan is over: the feature's handle goes. */
    public void ended() {
        if (reads.isEmpty())
            show("No barcode read");
        Handles.release(handle);
    }

    protected void show(String text) {
        Element element = form.element(label);
        if (element != null) {
            element.values.put("text", text);
            element.visualise();
        }
    }
}
