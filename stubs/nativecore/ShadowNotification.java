// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.Notification.
package nativecore;

import com.obvavia.Notification;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.function.Consumer;

/**
 * A native observer is a handle to a Consumer of the notification's argument handle.
 */
@Implements(Notification.class)
public class ShadowNotification {
    @Implementation
    protected static void onReceivingNotification(long cppObserverObject, String name, long cppAssociatedObject) {
        @SuppressWarnings("unchecked")
        Consumer<Long> observer = Handles.get(cppObserverObject, Consumer.class);
        if (observer != null)
            observer.accept(cppAssociatedObject);
    }

    /** Observes a notification the Java side posts; answers the observer's handle. */
    public static long observe(String name, Consumer<Long> observer) {
        long handle = Handles.add(observer);
        Java.callStatic(Notification.class, "NI_addObserver", name, handle);
        return handle;
    }
}
