// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.forms.LRContainer.
package nativecore;

import com.obvavia.longrange.forms.LRContainer;
import com.obvavia.longrange.forms.LRElement;

import org.json.JSONArray;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays out a container's elements in dp: an element with "bounds" [x, y, width, height] goes
 * there; the others stack from the top, each as wide as the container less a margin and as high
 * as its "height", else as it prefers; hidden ones take no room. Its "gridLines", each [startX,
 * startY, endX, endY, colour], follow the content size in the layout result.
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
            if (!visible(child)) {
                // not laid out: hidden, or on another tab's page
                Java.call(child.peer, "NI_setBounds", 0, 0, 0, 0);
                continue;
            }
            if (bounds != null) {
                left = bounds.optInt(0);
                top = bounds.optInt(1);
                right = left + bounds.optInt(2);
                bottom = top + bounds.optInt(3);
            } else {
                left = MARGIN;
                top = y;
                right = width - MARGIN;
                bottom = y + (child.def.has("height") ? child.def.optInt("height") : preferredHeight(child, width - 2 * MARGIN, height));
                y = bottom + MARGIN;
            }
            Java.call(child.peer, "NI_setBounds", left, top, right, bottom);
            contentWidth = Math.max(contentWidth, right + MARGIN);
            y = Math.max(y, bottom + MARGIN);
        }
        JSONArray lines = element(peer).def.optJSONArray("gridLines");
        Object[] result = new Object[2 + (lines != null ? lines.length() : 0)];
        result[0] = Math.max(contentWidth, width);
        result[1] = y;
        for (int i = 2; i < result.length; i++) {
            JSONArray line = lines.optJSONArray(i - 2);
            result[i] = new Object[] {line.optInt(0), line.optInt(1), line.optInt(2), line.optInt(3), line.optInt(4)};
        }
        return result;
    }

    private static int preferredHeight(Element child, int width, int height) {
        ByteBuffer size = ByteBuffer.allocate(8);
        Java.call(child.peer, "NI_getPreferredSize", width, height, size);
        return size.getInt(4);
    }

    /** The element under the container whose view has the focus, or null. */
    @Implementation
    protected LRElement _elementWithFocus(long peer) {
        List<Element> elements = new ArrayList<>();
        element(peer).collect(elements);
        for (Element element : elements)
            if (element.parent != null && Boolean.TRUE.equals(Java.call(element.peer, "NI_hasFocus")))
                return element.peer;
        return null;
    }
}
