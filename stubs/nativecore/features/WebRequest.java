// Stand-in for the native library "ObvaviaMobileFramework": an HTTP request of an app's script.
package nativecore.features;

import nativecore.Feature;
import nativecore.Form;
import nativecore.Handles;
import nativecore.Java;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Sends the "method" request to the "url" with the "headers" (name, value, ...), the "body", the
 * "timeout" in seconds and "allowAnySSL", through an HttpWebRequest peer, and shows the status,
 * content type and body of the answer (or how it failed) on the label "show".
 */
public final class WebRequest implements Feature {
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private Form form;
    private String show;
    private long handle;
    private Object peer;
    private volatile String contentType;

    @Override
    public void run(JSONObject args, Form form) {
        this.form = form;
        show = args.optString("show");
        JSONArray list = args.optJSONArray("headers");
        String[] headers = new String[list != null ? list.length() : 0];
        for (int i = 0; i < headers.length; i++)
            headers[i] = list.optString(i);
        byte[] body = args.has("body") ? args.optString("body").getBytes(StandardCharsets.UTF_8) : null;
        handle = Handles.add(this);
        peer = Java.newPeer(Java.load("com.obvavia.nativepeers.HttpWebRequest"), handle);
        Java.call(peer, "NI_beginAsync", args.optString("url"), args.optString("method", "GET"), headers, body,
                args.optInt("timeout", 30), args.optBoolean("allowAnySSL"));
    }

    /** HttpWebRequest.onResponseHeadersReceived, on the request's thread. */
    public void headersReceived() {
        contentType = (String) Java.call(peer, "NI_getResponseHeaderValue", "Content-Type");
    }

    /** HttpWebRequest.onDataFragmentReceived: the buffer is the request's own, so it is copied. */
    public void dataReceived(byte[] buffer, long count) {
        received.write(buffer, 0, (int) count);
    }

    /** HttpWebRequest.onCompleted. */
    public void completed(int status, boolean completed, boolean timeout, boolean sslError, String description) {
        String text;
        if (completed)
            text = status + " " + contentType + ": " + new String(received.toByteArray(), StandardCharsets.UTF_8);
        else if (timeout)
            text = "Timed out";
        else if (sslError)
            text = "SSL error: " + description;
        else
            text = "Failed (" + status + "): " + description;
        Results.show(form, show, text);
        Handles.release(handle);
    }
}
