// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.forms.LRElement.
package nativecore;

import com.obvavia.longrange.forms.LRElement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * What every element asks the core: its tap action runs on a click, and its look comes from its
 * definition.
 */
@Implements(LRElement.class)
public class ShadowLRElement {
    static Element element(long peer) {
        return Handles.get(peer, Element.class);
    }

    @Implementation
    protected boolean _shouldHandleOnClick(long peer) {
        return element(peer).def.has("tap");
    }

    @Implementation
    protected boolean _executeOnClick(long peer) {
        Element element = element(peer);
        App.runAction(element.def.optJSONObject("tap"), element.form, null, null);
        return true;
    }

    @Implementation
    protected boolean _isReadyForUserInteraction(long peer) {
        return true;
    }

    @Implementation
    protected long[] _getFeatures(long peer) {
        return new long[0];
    }

    @Implementation
    protected String _getCacheRootFolder(long peer) {
        return Core.cacheFolder();
    }

    @Implementation
    protected String _getResourceFolder(long peer) {
        return Definition.resourceFolder().getPath();
    }

    @Implementation
    protected void _executeMenuItem(long peer, long itemPeer) {
        MenuNode item = Handles.get(itemPeer, MenuNode.class);
        App.runAction(item.action, element(peer).form, null, null);
    }

    /** The definition's "background" colour, else 0xFFFFFF, the app's "undefined". */
    @Implementation
    protected int _effectiveBackgroundColor(long peer) {
        return element(peer).def.optInt("background", 0xFFFFFF);
    }

    /** Four ints, left, top, right and bottom, from the definition's "padding". */
    @Implementation
    protected ByteBuffer _effectivePadding(long peer) {
        JSONArray padding = element(peer).def.optJSONArray("padding");
        ByteBuffer buffer = ByteBuffer.allocate(16);
        for (int i = 0; i < 4; i++)
            buffer.putInt(padding != null ? padding.optInt(i) : 0);
        buffer.rewind();
        return buffer;
    }

    @Implementation
    protected boolean _getVisible(long peer) {
        return element(peer).flag("visible", true);
    }

    @Implementation
    protected boolean _getDisabled(long peer) {
        return element(peer).flag("disabled", false);
    }
}
