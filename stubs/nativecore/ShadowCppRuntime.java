// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.CppRuntime.
package nativecore;

import com.obvavia.CppRuntime;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CppRuntime.class)
public class ShadowCppRuntime {
    @Implementation
    protected static void retainObject(long cppObject) {
        Handles.retain(cppObject);
    }

    @Implementation
    protected static void releaseObject(long cppObject) {
        Handles.release(cppObject);
    }
}
