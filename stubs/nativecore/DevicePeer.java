// Stand-in for the native library "ObvaviaMobileFramework": a device peer a script started from a form.
package nativecore;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The core's side of a Java device peer (location service, sound player, mail composer...) that a
 * form's feature started: the peer, bound to this object's handle, and its form, whose label
 * "result" shows what the peer reports, as the script's handlers would.
 */
public final class DevicePeer {
    private static final List<DevicePeer> started = new ArrayList<>();

    public final Form form;
    /** The args of the feature that started it. */
    public final JSONObject args;
    public final Object peer;

    private DevicePeer(Form form, JSONObject args, Class<?> type) {
        this.form = form;
        this.args = args;
        peer = Java.newPeer(type, Handles.add(this));
    }

    /** A new peer of the type, bound to a new native object of the form. */
    public static DevicePeer start(Form form, JSONObject args, Class<?> type) {
        DevicePeer device = new DevicePeer(form, args, type);
        started.add(device);
        return device;
    }

    /** The last peer of the type started from the form and not released, or null. */
    public static DevicePeer started(Form form, Class<?> type) {
        for (int i = started.size() - 1; i >= 0; i--) {
            DevicePeer device = started.get(i);
            if (device.form == form && type.isInstance(device.peer))
                return device;
        }
        return null;
    }

    static DevicePeer of(long handle) {
        return Handles.get(handle, DevicePeer.class);
    }

    /** Drops the core's reference: the peer gets NI_finalize(). */
    public void release() {
        started.remove(this);
        Handles.release(Handles.handleOf(this));
    }

    /** Shows the text on the form's "result" label, on the main thread. */
    public void show(String text) {
        show(form, text);
    }

    public static void show(Form form, String text) {
        Java.onMainThread(() -> {
            Element element = form.element("result");
            element.values.put("text", text);
            element.visualise();
        });
    }
}
