// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.forms.LRMap.
package nativecore;

import com.obvavia.longrange.forms.LRMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The map element's model: how it centres ("centerTo"), whether pins may be changed
 * ("modifyPins"), the pin the user chose, and the current address the map found; the last two show
 * on the form's "result" label. The core keeps one address cache (placemark to coordinate) for
 * the maps' pin workers, which use it from their own threads.
 */
@Implements(LRMap.class)
public class ShadowLRMap extends ShadowLRElement {
    private static long addressCache;

    @Implementation
    protected boolean _allowModifyPins(long peer) {
        return element(peer).flag("modifyPins", false);
    }

    @Implementation
    protected int _getCenterTo(long peer) {
        return element(peer).def.optInt("centerTo", LRMap.CENTERTO_DEFAULT);
    }

    @Implementation
    protected String _getCurrentPinID(long peer) {
        return (String) element(peer).value("currentPin", "");
    }

    @Implementation
    protected void _setCurrentPinID(long peer, String id, int userAction) {
        Element element = element(peer);
        element.values.put("currentPin", id);
        DevicePeer.show(element.form, "Pin: " + id);
    }

    /** Eight strings: street, locality, sub-locality, admin area, sub-admin area, postal code, country, country code. */
    @Implementation
    protected void _updateCurrentAddress(long peer, Object[] addressValues) {
        Element element = element(peer);
        element.values.put("currentAddress", addressValues);
        DevicePeer.show(element.form, "Address: " + addressValues[0].toString().trim() + ", " + addressValues[5] + " " + addressValues[1]);
    }

    @Implementation
    protected static synchronized long addressCacheOpen() {
        if (!Handles.exists(addressCache))
            addressCache = Handles.add(new ConcurrentHashMap<List<Object>, Object[]>());
        Handles.retain(addressCache);
        return addressCache;
    }

    @Implementation
    protected static void addressCacheClose(long peer) {
        Handles.release(peer);
    }

    @Implementation
    protected static void addressCachePut(long peer, Object[] key, Object[] valueValues) {
        cache(peer).put(Arrays.asList(key), valueValues);
    }

    @Implementation
    protected static Object[] addressCacheGet(long peer, Object[] key) {
        return cache(peer).get(Arrays.asList(key));
    }

    @SuppressWarnings("unchecked")
    private static Map<List<Object>, Object[]> cache(long peer) {
        return Handles.get(peer, Map.class);
    }
}
