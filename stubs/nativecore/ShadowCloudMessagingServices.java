// Stand-in for the native library "ObvaviaMobileFramework": the natives of com.obvavia.cloudmessagingservices.CloudMessagingServices.
package nativecore;

import com.obvavia.cloudmessagingservices.CloudMessagingServices;

import nativecore.features.PushMessages;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Keeps the push service's token, hands registrations back to the feature, shows push messages. */
@Implements(CloudMessagingServices.class)
public class ShadowCloudMessagingServices {
    @Implementation
    protected static long initPushNotificationService(String token) {
        Core.log("push messages come with token " + token);
        return Handles.add(token);
    }

    @Implementation
    protected static void deInitPushNotificationService(long ptr) {
        Handles.release(ptr);
    }

    @Implementation
    protected static void onRegisterServiceCompleted(long nativeContextPtr, boolean success, String value, String error) {
        Handles.get(nativeContextPtr, PushMessages.class).registered(success, error);
    }

    /** A push message is shown in the status bar. */
    @Implementation
    protected static void _processNotificationMessage(String message) {
        ConsoleLog.console("push message: " + message, ConsoleLog.INFO);
        App.setStatusBarText(message);
    }
}
