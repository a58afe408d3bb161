// Stand-in for the native library "ObvaviaMobileFramework": its table of native objects.
package nativecore;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The native objects the Java side holds by handle, with their reference counts. A new object
 * starts with one reference, owned by whoever asked for it; at 0 it leaves the table and, when it
 * is bound to a Java peer, the peer gets NI_finalize().
 */
public final class Handles {
    /** A native object that does something when its last reference goes. */
    public interface Releasable {
        void released();
    }

    private static final Map<Long, Object> objects = new HashMap<>();
    private static final Map<Long, Integer> counts = new HashMap<>();
    // by identity: peers count as equal when they wrap the same handle
    private static final Map<Object, Long> handlesOf = new IdentityHashMap<>();
    private static long next = 0x1000;

    private Handles() {
    }

    /** Puts the object in the table with one reference and answers its handle. */
    public static synchronized long add(Object object) {
        long handle = next++;
        objects.put(handle, object);
        counts.put(handle, 1);
        handlesOf.put(object, handle);
        return handle;
    }

    /** The handle of an object in the table, 0 when it is not there. */
    public static synchronized long handleOf(Object object) {
        Long handle = object != null ? handlesOf.get(object) : null;
        return handle != null ? handle : 0;
    }

    /** The handle of the object with one more reference, for the caller to release; 0 for null. */
    public static synchronized long handOut(Object object) {
        if (object == null)
            return 0;
        long handle = handleOf(object);
        if (handle == 0)
            return add(object);
        retain(handle);
        return handle;
    }

    public static synchronized Object get(long handle) {
        return objects.get(handle);
    }

    /** The object if it is of the type, else null. */
    public static synchronized <T> T get(long handle, Class<T> type) {
        Object object = objects.get(handle);
        return type.isInstance(object) ? type.cast(object) : null;
    }

    public static synchronized boolean exists(long handle) {
        return objects.containsKey(handle);
    }

    public static synchronized int count(long handle) {
        Integer count = counts.get(handle);
        return count != null ? count : 0;
    }

    public static synchronized void retain(long handle) {
        Integer count = counts.get(handle);
        if (count != null)
            counts.put(handle, count + 1);
    }

    public static void release(long handle) {
        Object gone = null;
        synchronized (Handles.class) {
            Integer count = counts.get(handle);
            if (count == null)
                return;
            if (count > 1)
                counts.put(handle, count - 1);
            else {
                counts.remove(handle);
                gone = objects.remove(handle);
                handlesOf.remove(gone);
            }
        }
        if (gone instanceof Releasable)
            ((Releasable) gone).released();
        else if (gone instanceof com.obvavia.NativePeer)
            Java.call(gone, "NI_finalize");
    }

    /** Forgets every object, as a new process would. */
    static synchronized void clear() {
        objects.clear();
        counts.clear();
        handlesOf.clear();
    }
}
