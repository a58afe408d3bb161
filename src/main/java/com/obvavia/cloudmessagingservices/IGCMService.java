/*
 * Contract for the implementation that CloudMessagingServices loads: it initializes and reports a
 * token through the inited listener, extracts message text from intents, and registers or
 * unregisters with a server through a completion callback.
 */
package com.obvavia.cloudmessagingservices;

import android.content.Intent;

public interface IGCMService {

    public static interface OnRegisterToAppServerFinished {
        public void onFinished(boolean success, boolean stopService, String error);
    }

    public static interface OnGCMServiceInitedListener {
        public void onInited(String token);
    }

    void init(OnGCMServiceInitedListener listener);

    void receiveMessage(Object message);

    String processMessagingIntentIfExist(Intent intent);

    void registerToAppServer(String normalizedUrl, boolean unregister, OnRegisterToAppServerFinished callback);

    void updateGCMToken(String token);

}
