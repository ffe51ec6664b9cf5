/*
 * Handles two action strings, hangup and switching to the second call, by forwarding each to the
 * BravotoSDKManager instance obtained with the application context. Any other action is ignored.
 */
package com.bravoto.sdk.lynxed.linphone_wrapper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravoto.sdk.BravotoSDKManager;

public class CallActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Putting the constant first means a null action simply fails to match instead of
        // throwing.
        if("com.bravoto.sdk.lynxed.HANGUP_ACTION".equals(intent.getAction())) {
            BravotoSDKManager.Companion.getInstance(context.getApplicationContext()).hungup();
        } else if("com.bravoto.sdk.lynxed.SWITCHING_ACTION".equals(intent.getAction())) {
            BravotoSDKManager.Companion.getInstance(context.getApplicationContext()).switchToSecondCall();
        }
    }
}
