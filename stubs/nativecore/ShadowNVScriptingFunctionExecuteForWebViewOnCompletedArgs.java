// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.longrange.NVScriptingFunctionExecuteForWebViewOnCompletedArgs.
package nativecore;

import com.obvavia.longrange.NVScriptingFunctionExecuteForWebViewOnCompletedArgs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NVScriptingFunctionExecuteForWebViewOnCompletedArgs.class)
public class ShadowNVScriptingFunctionExecuteForWebViewOnCompletedArgs {
    private static ShadowJSInterfaceHandlerCommonScripting.Outcome outcome(long handle) {
        return Handles.get(handle, ShadowJSInterfaceHandlerCommonScripting.Outcome.class);
    }

    @Implementation
    protected static String _getResultObject(long nativeInstance) {
        return outcome(nativeInstance).result;
    }

    @Implementation
    protected static String getMessages(long nativeInstance) {
        return outcome(nativeInstance).messages;
    }

    @Implementation
    protected static boolean isOK(long nativeInstance) {
        return outcome(nativeInstance).ok;
    }
}
