// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.forms.LRImage.
package nativecore;

import com.obvavia.longrange.forms.LRImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * An image element: the user may change it unless the definition says "allowModify": false, and
 * the media file it was given (a photo or a video) is kept as its "media" value.
 */
@Implements(LRImage.class)
public class ShadowLRImage extends ShadowLRElement {
    @Implementation
    protected boolean _getAllowModify(long peer) {
        return element(peer).flag("allowModify", true);
    }

    @Implementation
    protected void _setMedia(long peer, String fileName) {
        element(peer).values.put("media", fileName);
    }

    @Implementation
    protected String _getMedia(long peer) {
        Object media = element(peer).value("media", null);
        return media != null ? media.toString() : null;
    }
}
