package com.zallelix.xcahost.module.pushservice;

import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Takes the push token the messaging service hands out, for getDeviceToken.
 */
public class XCMessagingService extends FirebaseMessagingService {

    /**
     * Called when a token is issued or replaced; each one overwrites the stored device_token.
     */
    @Override
    public void onNewToken(String token) {
        Log.d("XCAHost", "new push token");
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("device_token", token).apply();
        try {
            XCPushServiceHandler.getInstance().setFcmToken(token);
        } catch (NullPointerException e) {
            // the app isn't running: getDeviceToken reads the pref
        }
    }
}
