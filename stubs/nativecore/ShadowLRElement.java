// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.forms.LRElement.
package nativecore;

import com.obvavia.drawing.ColorUtil;
import com.obvavia.longrange.forms.LRElement;

import org.json.JSONArray;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * What every element asks the core: its tap action runs on a click, its look comes from its
 * definition, its context menu's choice runs, and its popover shows the element its definition
 * names.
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

    /** The definition's "background" colour, else the app's undefined colour. */
    @Implementation
    protected int _effectiveBackgroundColor(long peer) {
        return element(peer).def.optInt("background", ColorUtil.UNDEFINED);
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

    /** Visible unless set otherwise, and only on its tab's page when it names a "tab". */
    @Implementation
    protected boolean _getVisible(long peer) {
        return visible(element(peer));
    }

    static boolean visible(Element element) {
        MenuNode tab = element.form.currentTab;
        String page = element.def.optString("tab", null);
        return element.flag("visible", true) && (page == null || tab != null && page.equals(tab.text));
    }

    @Implementation
    protected String _getContextMenuIconResource(long peer) {
        return element(peer).def.optString("contextMenuIcon", null);
    }

    @Implementation
    protected long _getResolvedContextMenu(long peer) {
        MenuNode menu = element(peer).contextMenu;
        return menu != null ? menu.handle() : 0;
    }

    @Implementation
    protected LRElement _getPopoverContent(long peer) {
        Element popover = element(peer).popover;
        return popover != null ? popover.peer : null;
    }

    /** Width and height in dp from the definition's "popoverSize"; 0 wraps the content. */
    @Implementation
    protected ByteBuffer _getPopoverPreferredContentSize(long peer) {
        JSONArray size = element(peer).def.optJSONArray("popoverSize");
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putInt(size != null ? size.optInt(0) : 0).putInt(size != null ? size.optInt(1) : 0);
        buffer.rewind();
        return buffer;
    }

    @Implementation
    protected void _setShowPopover(long peer, boolean show, int flags) {
        element(peer).values.put("showPopover", show);
    }

    @Implementation
    protected boolean _getDisabled(long peer) {
        return element(peer).flag("disabled", false);
    }
}
