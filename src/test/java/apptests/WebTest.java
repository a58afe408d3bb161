/*
 * Drives the demo's Web form and the JavaScript engine under Robolectric. The tests play the
 * page's side by calling the bridge objects the app registered, $LRBridge for the page and $LR for
 * the engine. They then read the last script the app evaluated in the WebView, where results
 * arrive as x_currentRequestCompleted calls with JSON. Two tests open real sockets on the loopback
 * address, answered by a daemon thread in answer, while waitFor polls the screen as the request
 * runs on its own thread. The helpers find views and objects by walking the view tree or by
 * reflection.
 */
package apptests;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obvavia.barcode.BarcodeFormat;
import com.obvavia.barcode.BarcodeScanResult;
import com.obvavia.barcode.BarcodeScanner;
import com.obvavia.longrange.webview.JSInterface;

import nativecore.Java;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Stack;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web view element and its bridge (driven as the page's scripts would call it, since
 * Robolectric's WebView runs no JavaScript), links and the browser, HTTP requests to a server on
 * localhost, and scripts in the JavaScript engine.
 */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
    private static AppDriver openWeb(AppDriver app) throws Exception {
        app.tap("Web and services");
        app.tap("Web");
        return app;
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null when there is
     * none; a view that isn't a ViewGroup ends the loop at once.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView)
            return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    private static JSInterface bridge(AppDriver app) {
        // $LRBridge is the name the app registered its JSInterface under. The first WebView on
        // screen is taken as the page.
        return (JSInterface) shadowOf(webView(app.screen())).getJavascriptInterface("$LRBridge");
    }

    private static String lastScript(WebView view) {
        // The shadow keeps only the last evaluated script, so each check must come before the next
        // call that evaluates one.
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    @Test
    public void pageFunctionAnswersTheCore() throws Exception {
        AppDriver app = openWeb(AppDriver.startDemo());
        WebView view = webView(app.screen());
        ShadowWebView page = shadowOf(view);
        assertEquals("file:///android_asset/documents/Acknowledgements.htm", page.getLastLoadedUrl());
        // The shadow never loads the page, so its finish is reported by hand. The app then
        // evaluates its bridge script, which ends by dispatching obvaviaready.
        page.getWebViewClient().onPageFinished(view, page.getLastLoadedUrl());
        AppDriver.idle();
        assertTrue(lastScript(view).contains("var ObvaviaDeviceBridge"));
        assertTrue(lastScript(view).endsWith("window.dispatchEvent(new Event('obvaviaready'));"));

        app.tap("Page function");
        String call = lastScript(view);
        assertTrue(call, call.startsWith("ObvaviaDeviceBridge.x_executeFunction(\"greet\", [\"Ann\"], "));
        // The context is the call's last argument: for a script ending in ", 17);" the regex keeps
        // 17.
        long context = Long.parseLong(call.replaceAll(".*, (\\d+)\\);$", "$1"));
        // Answering with that context routes the page's result back to the waiting call; status 1
        // marks success.
        bridge(app).onBridgeExecuteFunctionFinished("{\"status\": 1, \"returnValue\": \"Hello Ann\"}", context);
        AppDriver.idle();
        assertTrue(app.texts().contains("greet answered Hello Ann"));
    }

    @Test
    public void pageRunsTheAppsFunctions() throws Exception {
        AppDriver app = openWeb(AppDriver.startDemo());
        WebView view = webView(app.screen());
        // An unknown function is answered with status 3 and a message. A known one opens its form
        // and answers with status 1 and the function and form names.
        bridge(app).exec("CommonScripting", "execFunction", "{\"name\": \"nothing\"}");
        AppDriver.idle();
        assertEquals("ObvaviaDeviceBridge.x_currentRequestCompleted({\"status\":3,\"message\":\"There is no function nothing.\"});",
                lastScript(view));
        bridge(app).exec("CommonScripting", "execFunction", "{\"name\": \"openCustomer\"}");
        AppDriver.idle();
        assertTrue(app.texts().contains("Customer details"));
        assertEquals("ObvaviaDeviceBridge.x_currentRequestCompleted({\"function\":\"openCustomer\",\"form\":\"customer\",\"status\":1});",
                lastScript(view));
    }

    @Test
    public void linksMailPrintAndWindowsOpen() throws Exception {
        AppDriver app = openWeb(AppDriver.startDemo());
        app.tap("Open link");
        // Open link starts ACTION_VIEW with the URL directly. Mail and print start choosers whose
        // EXTRA_INTENT holds the real intent.
        Intent link = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.example.com/", link.getDataString());

        bridge(app).runCommand("{\"cmd\": \"emaillink\"}");
        AppDriver.idle();
        Intent mail = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail's text is the URL of the page shown.
        assertEquals("file:///android_asset/documents/Acknowledgements.htm", mail.getStringExtra(Intent.EXTRA_TEXT));

        bridge(app).runCommand("{\"cmd\": \"printcontent\"}");
        AppDriver.idle();
        Intent print = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", print.getType());

        // openwindow opens a new screen titled Help with its own WebView, so the view is looked up
        // again.
        bridge(app).runCommand("{\"cmd\": \"openwindow\", \"url\": \"https://www.example.com/help\", \"title\": \"Help\"}");
        AppDriver.idle();
        assertTrue(app.texts().contains("Help"));
        assertEquals("https://www.example.com/help", shadowOf(webView(app.screen())).getLastLoadedUrl());
    }

    /** A scan asked for with no options used to fail and then crash the scanner. */
    @Test
    public void pageScansABarcodeWithoutOptions() throws Exception {
        // A rear camera is registered with the camera shadow so the scanner finds one.
        Camera.CameraInfo rear = new Camera.CameraInfo();
        rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, rear);
        AppDriver app = openWeb(AppDriver.startDemo());
        WebView view = webView(app.screen());
        // The options argument is the text undefined, as a page passes when it gives no options.
        bridge(app).exec("BarcodeScanner", "scan", "undefined");
        AppDriver.idle();
        // The scanner is the top of the activity's controller stack. Its mListener is called with
        // an EAN-13 read as the camera would report one, and the bridge must answer with value set
        // and an empty values string.
        Object scanner = ((Stack<?>) Java.field(app.activity, "mControllerStack")).peek();
        ((BarcodeScanner.Listener) Java.field(scanner, "mListener"))
                .onRead((BarcodeScanner) scanner, new BarcodeScanResult("4006381333931", null, BarcodeFormat.EAN_13), "BUILTIN");
        AppDriver.idle();
        assertEquals("ObvaviaDeviceBridge.x_currentRequestCompleted({\"value\":\"4006381333931\",\"values\":\"\",\"status\":1});",
                lastScript(view));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pageTakesAPhoto() throws Exception {
        AppDriver app = openWeb(AppDriver.startDemo());
        WebView view = webView(app.screen());
        bridge(app).exec("PickImage", "showCamera", "{\"fromCamera\": true}");
        AppDriver.idle();
        // The capture intent names its output file in EXTRA_OUTPUT. A 64x48 JPEG is written there
        // before the result comes back.
        Intent capture = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream photo = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        }
        // receiveResult hands the capture back to the activity with RESULT_OK, as the camera app
        // returning would.
        shadowOf(app.activity).receiveResult(capture, android.app.Activity.RESULT_OK, new Intent());
        AppDriver.idle();
        String result = lastScript(view);
        // Only the start of the image data is compared; the end must close the JSON with status 1.
        assertTrue(result, result.startsWith("ObvaviaDeviceBridge.x_currentRequestCompleted({\"mediaType\":\"public.image\",\"data\":\"\\/9j\\/"));
        assertTrue(result.endsWith("\"status\":1});"));
    }

    @Test
    public void fetchPostsToTheServer() throws Exception {
        // Backlog 1 on the loopback address. answer starts before the app so the socket is
        // listening when Fetch runs, and closing it at the end of the try also ends the answer
        // loop.
        try (ServerSocket server = new ServerSocket(18930, 1, InetAddress.getLoopbackAddress())) {
            answer(server);
            AppDriver app = openWeb(AppDriver.startDemo());
            app.tap("Fetch");
            // The answer echoes body, method and content type, so this text means a POST of
            // text/plain with the body Ann.
            assertTrue(waitFor(app, "200 text/plain: Hello Ann (POST text/plain)"));
        }
    }

    /** The pinned key was not checked for an https URL without a port. */
    @Test
    public void pinnedKeyRefusesAnotherServerKey() throws Exception {
        // localhost.p12 is a test resource opened with localhost as its password; its key becomes
        // the server's.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = WebTest.class.getResourceAsStream("localhost.p12")) {
            keys.load(in, "localhost".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "localhost".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // an https URL without a port is the case: the server takes the default port
        ServerSocket server = tls.getServerSocketFactory().createServerSocket(443, 1, InetAddress.getLoopbackAddress());
        // The socket isn't in a try-with-resources, so finally closes it, which also ends the
        // answer thread's loop.
        try {
            answer(server);
            // Before start, the core file names a pinned public-key hash in its builtin section
            // and makes profile 1 current.
            Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "obvavia-core.json").toPath(),
                    ("{\"profiles\": {\"current\": 1}, \"builtin\": {\"sslPinningPubKeySHA256\": "
                            + "\"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=\"}}").getBytes(StandardCharsets.UTF_8));
            AppDriver app = openWeb(AppDriver.start(null, null));
            app.tap("Fetch securely");
            // waitFor matches by prefix, so any message beginning with SSL error passes.
            assertTrue(waitFor(app, "SSL error"));
        } finally {
            server.close();
        }
    }

    /** Runs the Web form's script: the engine's page loads and its first fragment is sent; answers the page's bridge. */
    private static Object runScript(AppDriver app) throws Exception {
        // Run script makes the app load JSEngine.html in a shared WebView. Reporting that page
        // finished makes the app send the script's first fragment, wrapped in
        // $obvavia.executeFunction.
        openWeb(app).tap("Run script");
        WebView engine = engineView();
        ShadowWebView page = shadowOf(engine);
        assertEquals("file:///android_asset/webview/JSEngine.html", page.getLastLoadedUrl());
        page.getWebViewClient().onPageFinished(engine, page.getLastLoadedUrl());
        AppDriver.idle();
        assertEquals("$obvavia.executeFunction(function() {return 6 * 7;});", lastScript(engine));
        // $LR is the engine's bridge object; tests call its methods by name with Java.call, as the
        // engine page would.
        return page.getJavascriptInterface("$LR");
    }

    @Test
    public void scriptRunsInTheEngine() throws Exception {
        AppDriver app = AppDriver.startDemo();
        Object lr = runScript(app);
        WebView engine = engineView();
        // An object sent by the script is shown, and then passed back to the script through
        // $notifyJSONListener.
        Java.call(lr, "onJSONObjectReceived", "{\"x\":1}");
        AppDriver.idle();
        assertTrue(app.texts().contains("Script sent {\"x\":1}"));
        assertEquals("$obvavia.executeFunction(function() {return $obvavia.$notifyJSONListener({\"received\": {\"x\":1}});});",
                lastScript(engine));
        // done true ends the run, and the return value 42 is shown in brackets.
        Java.call(lr, "onExecuteFunctionCompleted", "{\"message\": null, \"error\": false, \"done\": true, \"returnValue\": 42}");
        AppDriver.idle();
        assertTrue(app.texts().contains("Script returned [42]"));
    }

    @Test
    public void anObjectFromTheLastFragmentReachesTheCoreAfterTheRunHasEnded() throws Exception {
        AppDriver app = AppDriver.startDemo();
        Object lr = runScript(app);
        // on the bridge's thread the fragment's completion comes before the main thread takes the object
        Java.call(lr, "onJSONObjectReceived", "{\"x\":1}");
        Java.call(lr, "onExecuteFunctionCompleted", "{\"message\": null, \"error\": false, \"done\": true, \"returnValue\": 42}");
        // Both calls are made before the main thread runs anything. runOneTask runs only the first
        // posted task, which must already show the object; idle then runs the rest, which shows
        // the return value.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(app.texts().toString(), app.texts().contains("Script sent {\"x\":1}"));
        AppDriver.idle();
        assertTrue(app.texts().contains("Script returned [42]"));
    }

    /** The shared WebView the JavaScript engine runs in. */
    private static WebView engineView() throws Exception {
        // mSharedWebViews is a static list on the Application class, read by reflection. The loop
        // runs from the end and returns the last instance with mUsed set, or null when none is
        // used.
        java.lang.reflect.Field field = com.obvavia.Application.class.getDeclaredField("mSharedWebViews");
        field.setAccessible(true);
        List<?> instances = (List<?>) field.get(null);
        for (int i = instances.size() - 1; i >= 0; i--)
            if ((Boolean) Java.field(instances.get(i), "mUsed"))
                return (WebView) Java.field(instances.get(i), "mWebView");
        return null;
    }

    /** Answers each request on the server with "Hello [body] ([method] [content type])" as text/plain. */
    private static void answer(ServerSocket server) {
        // Serves one connection at a time. It takes the method from the request line and the
        // Content-Type and Content-Length headers, then reads exactly that many chars of body.
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    String method = in.readLine().split(" ")[0];
                    String type = "";
                    int length = 0;
                    // The headers end at the first empty line.
                    for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                        if (line.toLowerCase().startsWith("content-length:"))
                            length = Integer.parseInt(line.substring(15).trim());
                        if (line.toLowerCase().startsWith("content-type:"))
                            type = line.substring(13).trim();
                    }
                    // A read can return fewer chars than asked for, so the loop reads until the
                    // body is full. The body is read as chars, which for ASCII such as Ann matches
                    // the byte count in Content-Length.
                    char[] body = new char[length];
                    for (int read = 0; read < length; )
                        read += in.read(body, read, length - read);
                    byte[] answer = ("Hello " + new String(body) + " (" + method + " " + type + ")").getBytes(StandardCharsets.UTF_8);
                    OutputStream out = socket.getOutputStream();
                    // An exact Content-Length and Connection: close tell the client where the
                    // answer ends; the socket closes when the try block ends.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + answer.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(answer);
                } catch (IOException e) {
                    // closed, or a client that gave up
                }
            }
        });
        // As a daemon, the thread doesn't keep the JVM running while it waits in accept.
        thread.setDaemon(true);
        thread.start();
    }

    /** Lets the request's thread and the main thread run until the text shows, for up to 10 s. */
    private static boolean waitFor(AppDriver app, String text) throws InterruptedException {
        // 200 rounds of 50 ms give about 10 s. Each round idles the main looper first, so results
        // posted by the request's thread reach the screen, then checks each shown text by prefix.
        for (int i = 0; i < 200; i++) {
            AppDriver.idle();
            for (String shown : app.texts())
                if (shown.startsWith(text))
                    return true;
            Thread.sleep(50);
        }
        // On timeout the shown texts are printed so the failure shows what was on screen.
        System.out.println("shown: " + app.texts());
        return false;
    }
}
