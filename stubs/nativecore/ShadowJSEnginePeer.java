// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.nativepeers.JSEnginePeer.
package nativecore;

import com.obvavia.nativepeers.JSEnginePeer;

import nativecore.features.Script;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Hands a script run's end and the JSON objects its scripts send to the callback, the feature. */
@Implements(JSEnginePeer.class)
public class ShadowJSEnginePeer {
    @Implementation
    protected void _raiseOnScriptExecutionCompleted(long peer, long callback, String contextID, boolean ok, String[] messages,
            String jsonReturnValue) {
        Handles.get(callback, Script.class).completed(ok, messages, jsonReturnValue);
    }

    @Implementation
    protected void _raiseOnJSONReceived(long peer, long callback, String contextID, String jsonString) {
        Handles.get(callback, Script.class).received(contextID, jsonString);
    }
}
