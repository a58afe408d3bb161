/*
 * Connects a push-messaging implementation, loaded by reflection, to native code through static
 * state. startServiceIfExist creates the implementation and starts its initialization. When the
 * implementation reports a token, native code turns it into a pointer that stop later hands back.
 * Intents are passed through the implementation, and any non-empty message it extracts goes to
 * native code. Native register and deregister requests call registerToAppServer and report the
 * outcome to onRegisterServiceCompleted with the caller's context pointer. Every method that uses
 * the implementation does nothing while no implementation object has been created.
 */
package com.obvavia.cloudmessagingservices;

import android.content.Context;
import android.content.Intent;

import com.obvavia.Application;
import com.obvavia.StringUtil;

public class CloudMessagingServices {

    public native static long initPushNotificationService(String token);
    public native static void deInitPushNotificationService(long ptr);
    public native static void onRegisterServiceCompleted(long nativeContextPtr, boolean success, String value, String error);
    private static native void _processNotificationMessage(String message);

    /**
     * Stays zero until the init callback has run, and goes back to zero after stop.
     */
    private static long mNativeServicePtr;

    public static void startServiceIfExist(Context context) {
        try {
            // The class is found by name and built through its static create(Context), so the app
            // still runs when that class is absent. A missing class, a missing method, an
            // invocation failure or a failed cast all land in the catch block and are only traced.
            mGCMService = (IGCMService) Class.forName("com.obvavia.cloudmessagingservices.GCMService").getMethod("create", Context.class).invoke(null, context);
            mGCMService.init(new IGCMService.OnGCMServiceInitedListener() {
                @Override
                public void onInited(String token) {
                    // Runs only when the implementation calls onInited, possibly after
                    // startServiceIfExist has returned.
                    mNativeServicePtr = initPushNotificationService(token);
                }
            });

        } catch(Exception e) {
            Application.trace("GCM service is not supported; exception: " + e + "; error msg:" + e.getMessage());
        }
    }
    
    public static void stop() {
        // The pointer is passed even if the init callback never ran, in which case it is still
        // zero.
        deInitPushNotificationService(mNativeServicePtr);
        mNativeServicePtr = 0;
    }

    private static IGCMService mGCMService;

    public static void processMessagingIntentIfExist(Context context, Intent intent) {
        if (mGCMService != null) {
            String message = mGCMService.processMessagingIntentIfExist(intent);
            // Messages for which isNullOrEmpty(message, true) holds are dropped, so native code
            // only receives messages that pass that check.
            if(!StringUtil.isNullOrEmpty(message, true)) {
                _processNotificationMessage(message);
            }
        }
    }

    public static IGCMService currentService() {
        return mGCMService;
    }

    /**
     * Registers with unregister=false. The callback's stopService flag is not forwarded, and the
     * value sent to native code is always empty. With no implementation object, no completion is
     * reported at all.
     */
    public static void NI_registerService(String url, final long nativeContextPtr) {

        if(mGCMService!=null) {
            mGCMService.registerToAppServer(url, false, new IGCMService.OnRegisterToAppServerFinished() {
                @Override
                public void onFinished(boolean success, boolean stopService, String error) {
                    onRegisterServiceCompleted(nativeContextPtr, success, "", error);
                }
            });
        }
    }

    /**
     * Identical to NI_registerService except that unregister=true, so the same completion callback
     * reports the outcome of deregistration.
     */
    public static void NI_deregisterService(String url, final long nativeContextPtr) {

        if(mGCMService!=null) {
            mGCMService.registerToAppServer(url, true, new IGCMService.OnRegisterToAppServerFinished() {
                @Override
                public void onFinished(boolean success, boolean stopService, String error) {
                    onRegisterServiceCompleted(nativeContextPtr, success, "", error);
                }
            });
        }
    }
}
