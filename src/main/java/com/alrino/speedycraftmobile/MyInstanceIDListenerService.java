package com.alrino.speedycraftmobile;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyInstanceIDListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyInstanceIDLS";

    /**
     * Every token refresh is passed on to native code, so the registration follows token rotation.
     */
    @Override
    public void onNewToken(String refreshedToken) {
        Log.d(TAG, "Refreshed token received");
        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Hands the new token to the native code.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        NativeFunctions.onSendRegistrationToServer(token);
    }
}
