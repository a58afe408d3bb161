// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.forms.LRButton.
package nativecore;

import com.obvavia.longrange.forms.LRButton;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LRButton.class)
public class ShadowLRButton extends ShadowLRElement {
    @Implementation
    protected String _getText(long peer) {
        return Handles.get(peer, Element.class).text("text");
    }
}
