package com.bravoto.lynxed.push;

import com.bravoto.sdk.BravotoSDKManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the pushes of the intercom and the device's new push tokens, and hands both to the SDK.
 */
public class PushReceiverService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        BravotoSDKManager.Companion.getInstance(getApplicationContext()).handleNotification(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        BravotoSDKManager.Companion.getInstance(getApplicationContext()).registerPushToken(token);
    }
}
