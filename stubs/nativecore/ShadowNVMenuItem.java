// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.NVMenuItem.
package nativecore;

import com.obvavia.longrange.NVMenuItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NVMenuItem.class)
public class ShadowNVMenuItem {
    private static MenuNode node(long handle) {
        return Handles.get(handle, MenuNode.class);
    }

    @Implementation
    protected static long getChildAtIndex(long nativeInstance, int index) {
        return node(nativeInstance).children.get(index).handle();
    }

    @Implementation
    protected static int getChildCount(long menuItem) {
        return node(menuItem).children.size();
    }

    @Implementation
    protected static String getDescription(long menuItem) {
        return node(menuItem).description;
    }

    @Implementation
    protected static String getImage(long menuItem) {
        return node(menuItem).image;
    }

    @Implementation
    protected static long getSearchFeature(long nativeInstance) {
        return Handles.handleOf(node(nativeInstance).search);
    }

    @Implementation
    protected static String getText(long menuItem) {
        return node(menuItem).text;
    }

    @Implementation
    protected static boolean hasChildren(long menuItem) {
        return !node(menuItem).children.isEmpty();
    }

    @Implementation
    protected static boolean hasEventHandler(long menuItem) {
        return node(menuItem).action != null;
    }

    @Implementation
    protected static boolean isHidden(long menuItem) {
        return node(menuItem).hidden;
    }

    @Implementation
    protected static boolean isInstanceOf(long nativeInstance) {
        return node(nativeInstance) != null;
    }

    @Implementation
    protected static void setSearchFeatureValue(long nativeInstance, String string) {
        MenuNode.SearchFeature search = node(nativeInstance).search;
        if (search != null)
            search.value = string != null ? string : "";
    }
}
