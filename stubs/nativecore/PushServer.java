// Stand-in for the server side: the app server's list of devices that take its push messages.
package nativecore;

import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

/** Registers and deregisters device tokens; only a server on localhost can be reached. */
public final class PushServer {
    private static final Set<String> devices = new HashSet<>();

    private PushServer() {
    }

    /** Null when done, else the server's error. */
    public static synchronized String register(String url, String token, boolean unregister) {
        String host = Uri.parse(url).getHost();
        if (!"localhost".equalsIgnoreCase(host))
            return "The server " + host + " can't be reached.";
        String device = url + " " + token;
        if (unregister)
            return devices.remove(device) ? null : "This device is not registered.";
        devices.add(device);
        return null;
    }
}
