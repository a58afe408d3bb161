// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.forms.LRWebView.
package nativecore;

import com.obvavia.longrange.forms.LRWebView;

import nativecore.features.PageFunction;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** What a web view element tells the core: a page has loaded, a page function has answered. */
@Implements(LRWebView.class)
public class ShadowLRWebView extends ShadowLRElement {
    /** Gives the definition's "script" to run in the page. */
    @Implementation
    protected String _onPageLoaded(long peer) {
        return element(peer).def.optString("script", null);
    }

    /** The context is the handle of the feature that asked for the function. */
    @Implementation
    protected void _onBridgeExecuteFunctionFinished(long peer, String result, long context) {
        Handles.get(context, PageFunction.class).finished(result);
    }
}
