/*
 * Stand-in for Firebase Cloud Messaging's receiving service, which no registry here serves, and
 * for the push cloud these machines cannot reach: deliver() sends a data map to the app whose
 * current token it is; the app's service subclass gets it in onMessageReceived, on a worker
 * thread, and new tokens in onNewToken.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;


import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
    private static final String ACTION = "com.google.firebase.MESSAGING_EVENT";
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** Sends the data to the app that holds the token; false when no app holds it. */
    public static boolean deliver(String token, Map<String, String> data) {
        Application app = ActivityThread.currentApplication();
        if (token == null || !token.equals(app.getSharedPreferences("firebase_iid", 0).getString("token", null))) {
            return false;
        }
        Bundle extras = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) extras.putString(entry.getKey(), entry.getValue());
        app.startService(new Intent(ACTION).setPackage(app.getPackageName()).putExtras(extras));
        return true;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        worker.execute(() -> {
            if (extras != null && extras.containsKey("token")) {
                onNewToken(extras.getString("token"));
            } else if (extras != null) {
                Map<String, String> data = new HashMap<>();
                for (String key : extras.keySet()) data.put(key, extras.getString(key));
                onMessageReceived(new RemoteMessage(data));
            }
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
