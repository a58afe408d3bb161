// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.forms.LRBarcode.
package nativecore;

import com.obvavia.longrange.forms.LRBarcode;

import org.json.JSONArray;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * A barcode element read with the camera (the ZBar engine): the definition gives its
 * "placeholder" and the "formats" (BarcodeFormat codes) it reads; the barcodes read are its
 * "value", a list of [text, source, format code].
 */
@Implements(LRBarcode.class)
public class ShadowLRBarcode extends ShadowLRElement {
    @Implementation
    protected String _getPlaceHolderText(long peer) {
        return element(peer).text("placeholder");
    }

    @Implementation
    protected int[] _getEnabledBarcodeFormats(long peer) {
        JSONArray formats = element(peer).def.optJSONArray("formats");
        int[] codes = new int[formats != null ? formats.length() : 0];
        for (int i = 0; i < codes.length; i++)
            codes[i] = formats.optInt(i);
        return codes;
    }

    /** The texts of the barcodes read. */
    @Implementation
    protected String[] _getValue(long peer) {
        List<String> texts = new ArrayList<>();
        for (Object[] item : items(element(peer)))
            texts.add((String) item[0]);
        return texts.toArray(new String[0]);
    }

    @Implementation
    protected void _setValue(long peer, Object[] items) {
        List<Object[]> value = new ArrayList<>();
        for (Object item : items)
            value.add((Object[]) item);
        element(peer).values.put("value", value);
    }

    /** The barcodes the element holds, each [text, source, format code]. */
    @SuppressWarnings("unchecked")
    public static List<Object[]> items(Element element) {
        Object value = element.values.get("value");
        return value != null ? (List<Object[]>) value : new ArrayList<>();
    }
}
