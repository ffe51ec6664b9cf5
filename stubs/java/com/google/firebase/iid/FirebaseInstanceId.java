/*
 * Stand-in for Firebase Instance ID, which no registry here serves: the push token is made on the
 * phone and kept in the app's preferences. A new token is handed to the app's messaging service
 * (onNewToken), as Firebase does.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final String TOKEN = "token";

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences preferences() {
        return ActivityThread.currentApplication().getSharedPreferences("firebase_iid", 0);
    }

    /** The current token, made and handed to the messaging service when there is none. */
    public synchronized String getToken() {
        String token = preferences().getString(TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences().edit().putString(TOKEN, token).commit();
            Application app = ActivityThread.currentApplication();
            app.startService(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName())
                    .putExtra(TOKEN, token));
        }
        return token;
    }

    public String getInstanceId() {
        return getToken();
    }

    public synchronized void deleteInstanceId() throws IOException {
        preferences().edit().remove(TOKEN).commit();
    }
}
