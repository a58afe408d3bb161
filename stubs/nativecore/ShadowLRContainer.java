// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.forms.LRContainer.
package nativecore;

import com.obvavia.longrange.forms.LRContainer;

import org.json.JSONArray;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Lays out a container's elements in dp: an element with "bounds" [x, y, width, height] goes
 * there; the others stack from the top, each as wide as the container less a margin and as high
 * as it prefers.
 */
@Implements(LRContainer.class)
public class ShadowLRContainer extends ShadowLRElement {
    private static final int MARGIN = 8;

    @Implementation
    protected boolean _isForm(long peer) {
        return element(peer).parent == null;
    }

    @Implementation
    protected Object[] _layoutElements(long peer, int width, int height) {
        int contentWidth = 0;
        int y = MARGIN;
        for (Element child : element(peer).children) {
            JSONArray bounds = child.def.optJSONArray("bounds");
            int left;
            int top;
            int right;
            int bottom;
            if (bounds != null) {
                left = bounds.optInt(0);
                top = bounds.optInt(1);
                right = left + bounds.optInt(2);
                bottom = top + bounds.optInt(3);
            } else {
                ByteBuffer size = ByteBuffer.allocate(8);
                Java.call(child.peer, "NI_getPreferredSize", width - 2 * MARGIN, height, size);
                left = MARGIN;
                top = y;
                right = width - MARGIN;
                bottom = y + Math.max(size.getInt(4), child.def.optInt("height", 0));
                y = bottom + MARGIN;
            }
            Java.call(child.peer, "NI_setBounds", left, top, right, bottom);
            contentWidth = Math.max(contentWidth, right + MARGIN);
            y = Math.max(y, bottom + MARGIN);
        }
        return new Object[] {Math.max(contentWidth, width), y};
    }
}
