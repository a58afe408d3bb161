// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.forms.LRCheckbox.
package nativecore;

import com.obvavia.longrange.forms.LRCheckbox;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The box's text, its size, and its value: the definition's, then what the user set. */
@Implements(LRCheckbox.class)
public class ShadowLRCheckbox extends ShadowLRElement {
    @Implementation
    protected boolean _getValue(long peer) {
        return element(peer).flag("value", false);
    }

    @Implementation
    protected void _setValue(long peer, boolean value, int reason) {
        element(peer).values.put("value", value);
    }

    @Implementation
    protected String _getText(long peer) {
        return element(peer).text("text");
    }

    /** 0 normal, 1 larger, 2 double. */
    @Implementation
    protected int _getIconSizeCategory(long peer) {
        return element(peer).def.optInt("iconSize");
    }
}
