// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.forms.LRBarcode.
package nativecore;

import com.obvavia.longrange.forms.LRBarcode;

import org.json.JSONArray;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * A barcode element: its scanner options come from the definition ("multiple", "allowDuplicate",
 * "autoStart", "formats" (BarcodeFormat codes), "engine", "camera", "flash", "viewfinder" [w, h]
 * in percent, "device" (the external scanner's name)); the barcodes read are its "value", a list
 * of [text, source, format code].
 */
@Implements(LRBarcode.class)
public class ShadowLRBarcode extends ShadowLRElement {
    @Implementation
    protected String _getPlaceHolderText(long peer) {
        return element(peer).text("placeholder");
    }

    @Implementation
    protected boolean _getMultipleEntries(long peer) {
        return element(peer).flag("multiple", false);
    }

    @Implementation
    protected boolean _getAllowDuplicate(long peer) {
        return element(peer).flag("allowDuplicate", false);
    }

    @Implementation
    protected boolean _getAutoStart(long peer) {
        return element(peer).flag("autoStart", false);
    }

    @Implementation
    protected void _setAutoStart(long peer, boolean value) {
        element(peer).values.put("autoStart", value);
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

    @Implementation
    protected int _getScannerEngine(long peer) {
        return element(peer).def.optInt("engine", 1);
    }

    @Implementation
    protected int _getCameraPosition(long peer) {
        return element(peer).def.optInt("camera", 1);
    }

    @Implementation
    protected boolean _getFlashOn(long peer) {
        return element(peer).flag("flash", false);
    }

    @Implementation
    protected int _getViewfinderWidth(long peer) {
        JSONArray viewfinder = element(peer).def.optJSONArray("viewfinder");
        return viewfinder != null ? viewfinder.optInt(0) : 0;
    }

    @Implementation
    protected int _getViewfinderHeight(long peer) {
        JSONArray viewfinder = element(peer).def.optJSONArray("viewfinder");
        return viewfinder != null ? viewfinder.optInt(1) : 0;
    }

    @Implementation
    protected String[] _getExternalDeviceSettings(long peer) {
        String device = element(peer).def.optString("device", null);
        return device != null ? new String[] {device} : null;
    }

    /** The barcodes the element holds, each [text, source, format code]. */
    @SuppressWarnings("unchecked")
    public static List<Object[]> items(Element element) {
        Object value = element.values.get("value");
        return value != null ? (List<Object[]>) value : new ArrayList<>();
    }
}
