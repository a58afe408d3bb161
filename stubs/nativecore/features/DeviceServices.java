// Stand-in for the native library "ObvaviaMobileFramework": the Java services it asks while it runs an app.
package nativecore.features;

import android.graphics.Bitmap;

import nativecore.Core;
import nativecore.Feature;
import nativecore.Form;
import nativecore.Java;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * Asks the small services the core calls what they answer, with the arguments as input, and
 * shows each answer as a line on the label "show": a text resource ("text"), a setting kept and
 * read back, the device, the network, a "date" in and out, the number symbols, a "url" and a
 * "relative" one against it, DES of "des" {key, data} (hex), the app, a photo of "image" [width,
 * height] with the "exif" tags written and read back, a thumbnail of the "video" in the
 * documents folder, and the asset "asset".
 */
public final class DeviceServices implements Feature {
    private static final String NATIVE_PEERS = "com.obvavia.nativepeers.";

    @Override
    public void run(JSONObject args, Form form) throws Exception {
        StringBuilder text = new StringBuilder();
        line(text, "Text", peers("TextResources", "NI_getString", args.optString("text"), new String[0]));

        peers("Settings", "NI_setString", "lastDate", args.optString("date"));
        line(text, "Setting", peers("Settings", "NI_getString", "lastDate", ""));

        ByteBuffer screen = ByteBuffer.allocate(8);
        peers("DeviceInfo", "NI_screenPortraitResolution", screen);
        line(text, "Device", peers("DeviceInfo", "NI_deviceName") + ", " + peers("DeviceInfo", "NI_currentSystemLanguage")
                + ", " + screen.getInt(0) + "x" + screen.getInt(4) + " dp");
        line(text, "Network", peers("Reachability", "NI_getNetworkStatus", 1));

        long date = (Long) peers("DateUtil", "NI_stringToDate", 1, 1, "yyyy-MM-dd", args.optString("date"));
        line(text, "Date", peers("DateUtil", "NI_dateToString", 1, 1, "EEEE d MMMM yyyy", date));
        line(text, "Separators", peers("FormatSymbols", "NI_getDecimalSeparator") + " "
                + peers("FormatSymbols", "NI_getGroupingSeparator"));

        String url = args.optString("url");
        line(text, "Link", peers("Url", "NI_getHost", url) + ", " + peers("Url", "NI_absoluteUrl", args.optString("relative"), url));

        JSONObject des = args.optJSONObject("des");
        if (des != null)
            line(text, "DES", hex((byte[]) peers("Cryptography", "NI_DECECBEncrypt", bytes(des.optString("data")),
                    bytes(des.optString("key")))));
        line(text, "App", peers("PackageInfo", "NI_displayName") + " " + peers("PackageInfo", "NI_buildVersion"));

        JSONArray image = args.optJSONArray("image");
        if (image != null)
            line(text, "Photo", photo(image.optInt(0), image.optInt(1), args.optJSONArray("exif")));
        if (args.has("video")) {
            File thumbnail = new File(Core.tempFolder(), "thumbnail.jpg");
            boolean made = (Boolean) Java.callStatic("com.obvavia.media.VideoFile", "NI_createThumbnailImage",
                    new File(Core.documentsFolder(), args.optString("video")).getPath(), thumbnail.getPath(), 0, 0, true);
            line(text, "Video thumbnail", made ? Java.callStatic("com.obvavia.media.ImageFile", "NI_getImageSize", thumbnail.getPath()) : "none");
        }
        if (args.has("asset")) {
            byte[] asset = (byte[]) Java.callStatic("com.obvavia.Application", "NI_readAssetsFile", args.optString("asset"));
            line(text, "Asset", asset != null ? asset.length + " bytes" : "not read");
        }
        Results.show(form, args.optString("show"), text.toString().trim());
    }

    /** A photo of the size made with the EXIF tags (name, value, ...): its size and its tags read back. */
    private static String photo(int width, int height, JSONArray exif) throws IOException {
        File file = new File(Core.tempFolder(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Object[] tags = new Object[exif != null ? exif.length() : 0];
        for (int i = 0; i < tags.length; i++)
            tags[i] = exif.optString(i);
        Java.callStatic("com.obvavia.media.ImageFile", "NI_saveJpegExif", file.getPath(), tags);
        StringBuilder text = new StringBuilder((String) Java.callStatic("com.obvavia.media.ImageFile", "NI_getImageSize", file.getPath()));
        Object[] read = (Object[]) Java.callStatic("com.obvavia.media.ImageFile", "NI_readJpegExif", file.getPath());
        for (int i = 0; i + 1 < read.length; i += 2)
            text.append(", ").append(read[i]).append("=").append(read[i + 1]);
        return text.toString();
    }

    private static Object peers(String className, String method, Object... args) {
        return Java.callStatic(NATIVE_PEERS + className, method, args);
    }

    private static void line(StringBuilder text, String name, Object value) {
        text.append(name).append(": ").append(value).append("\n");
    }

    private static byte[] bytes(String hex) {
        byte[] value = new BigInteger("10" + hex, 16).toByteArray();
        return java.util.Arrays.copyOfRange(value, 1, value.length);
    }

    private static String hex(byte[] bytes) {
        return bytes == null ? "failed" : String.format("%0" + bytes.length * 2 + "X", new BigInteger(1, bytes));
    }
}
