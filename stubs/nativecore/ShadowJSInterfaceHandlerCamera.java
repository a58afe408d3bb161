// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.webview.JSInterfaceHandlerCamera.
package nativecore;

import com.obvavia.longrange.webview.JSInterfaceHandlerCamera;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Reads a web page's camera options into the slots the handler takes: the eight flags, video
 * duration and quality, the file to annotate, the scalings (none) and the file to write.
 */
@Implements(JSInterfaceHandlerCamera.class)
public class ShadowJSInterfaceHandlerCamera {
    /** Four lengths of a long (hundredths) and an int unit, all 0: no scaling. */
    private static final int SCALING_SIZE = 4 * (8 + 4);

    @Implementation
    protected Object[] _getInputOptions(String param) throws JSONException {
        JSONObject options = new JSONObject(param);
        return new Object[] {
                options.optBoolean("fromCamera", true),
                options.optBoolean("enableImage", true),
                options.optBoolean("enableVideo", false),
                options.optBoolean("returnContent", true),
                options.optBoolean("returnFile", false),
                options.optBoolean("returnMediaAsFile", false),
                options.optBoolean("saveToPhotoAlbum", false),
                options.optBoolean("enableAnnotation", false),
                options.optDouble("videoMaxDuration", 0),
                options.optDouble("videoQuality", 0),
                options.optString("filePath"),
                new byte[SCALING_SIZE],
                options.optString("writeToFilePath"),
                new byte[SCALING_SIZE],
        };
    }
}
