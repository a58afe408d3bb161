// Stand-in for the app's push message service (Google Cloud Messaging), which CloudMessagingServices loads by name: only the members it calls.
package com.obvavia.cloudmessagingservices;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import nativecore.PushServer;

import java.util.UUID;

/**
 * The device's push token is made on the first init and kept; a message comes in the "message"
 * extra of the intent that opens the app; registering hands the token to the app's server (its
 * stand-in).
 */
public class GCMService implements IGCMService {
    private static final String EXTRA_MESSAGE = "message";

    private final Context mContext;
    private String mToken;

    private GCMService(Context context) {
        mContext = context;
    }

    public static IGCMService create(Context context) {
        return new GCMService(context);
    }

    @Override
    public void init(OnGCMServiceInitedListener listener) {
        SharedPreferences preferences = mContext.getSharedPreferences("gcm", Context.MODE_PRIVATE);
        mToken = preferences.getString("token", null);
        if (mToken == null) {
            mToken = UUID.randomUUID().toString();
            preferences.edit().putString("token", mToken).apply();
        }
        listener.onInited(mToken);
    }

    @Override
    public void receiveMessage(Object message) {
        // messages come through the intent only
    }

    @Override
    public String processMessagingIntentIfExist(Intent intent) {
        return intent.getStringExtra(EXTRA_MESSAGE);
    }

    @Override
    public void registerToAppServer(String normalizedUrl, boolean unregister, OnRegisterToAppServerFinished callback) {
        String error = PushServer.register(normalizedUrl, mToken, unregister);
        callback.onFinished(error == null, false, error);
    }

    @Override
    public void updateGCMToken(String token) {
        mToken = token;
    }
}
