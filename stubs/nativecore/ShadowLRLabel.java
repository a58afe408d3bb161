// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.forms.LRLabel.
package nativecore;

import com.obvavia.drawing.ColorUtil;
import com.obvavia.longrange.forms.LRLabel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LRLabel.class)
public class ShadowLRLabel extends ShadowLRElement {
    @Implementation
    protected String _getDisplayText(long peer) {
        return Handles.get(peer, Element.class).text("text");
    }

    @Implementation
    protected int _getTextColor(long peer) {
        return Handles.get(peer, Element.class).def.optInt("textColor", ColorUtil.UNDEFINED);
    }

    /** 0 none, 1 single, 2 thick. */
    @Implementation
    protected int _getUnderlineStyle(long peer) {
        return Handles.get(peer, Element.class).def.optInt("underline");
    }
}
