// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.forms.LRImage.
package nativecore;

import com.obvavia.longrange.LengthUnitType;
import com.obvavia.longrange.forms.LRImage;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * An image element: the definition's picture ("resource", a file of the definition's images) until
 * the user gives it one ("media", and its "thumbnail"), whether a tap may show it large
 * ("allowFullSize") or change it ("allowModify"), how a new picture is stored ("newImage":
 * {"format": "png" or "jpeg", "thumbnail": percent}), and its annotation feature.
 */
@Implements(LRImage.class)
public class ShadowLRImage extends ShadowLRElement {
    @Implementation
    protected String _getResourceName(long peer) {
        return element(peer).def.optString("resource", null);
    }

    @Implementation
    protected boolean _shouldDownloadMediaOnDemand(long peer) {
        return false;
    }

    @Implementation
    protected boolean _getAllowModify(long peer) {
        return element(peer).flag("allowModify", false);
    }

    @Implementation
    protected boolean _getAllowDisplayFullSize(long peer) {
        return element(peer).flag("allowFullSize", false);
    }

    @Implementation
    protected String _getMedia(long peer) {
        return (String) element(peer).values.get("media");
    }

    @Implementation
    protected void _setMedia(long peer, String fileName) {
        element(peer).values.put("media", fileName);
    }

    @Implementation
    protected String _getThumbnailImage(long peer) {
        return (String) element(peer).values.get("thumbnail");
    }

    @Implementation
    protected void _setThumbnailImage(long peer, String fileName) {
        element(peer).values.put("thumbnail", fileName);
    }

    /**
     * NewImageInfo's 104 bytes: the scaling (none), the format, whether a thumbnail is made, and
     * its scaling, a percentage of the picture on each side.
     */
    @Implementation
    protected ByteBuffer _getNewImageInfo(long peer) {
        JSONObject info = element(peer).def.optJSONObject("newImage");
        if (info == null)
            return null;
        ByteBuffer buffer = ByteBuffer.allocate(104);
        putScaling(buffer, 0);
        buffer.putInt("png".equals(info.optString("format")) ? 1 : 0);
        buffer.putInt(info.has("thumbnail") ? 1 : 0);
        putScaling(buffer, info.optInt("thumbnail"));
        buffer.rewind();
        return buffer;
    }

    /** Four Lengths (hundredths, unit) of the percentage; 0 is no scaling. */
    private static void putScaling(ByteBuffer buffer, int percent) {
        for (int i = 0; i < 4; i++)
            buffer.putLong(percent * 100L).putInt(percent != 0 ? LengthUnitType.PERCENTAGE : LengthUnitType.PIXEL);
    }

    @Implementation
    protected long _getAnnotationFeature(long peer) {
        return Handles.handleOf(element(peer).feature);
    }

    /** The drawing kept apart from the picture; null takes it away. */
    @Implementation
    protected void _setAnnotationFeatureImage(long peer, String fileName) {
        ((ShadowNVImageAnnotationFeature.Annotation) element(peer).feature).imagePath = fileName;
    }
}
