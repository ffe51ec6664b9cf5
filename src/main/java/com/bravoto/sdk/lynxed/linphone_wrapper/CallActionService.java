/*
 * Turns "hangup" and "switching" boolean extras into explicit broadcasts to CallActionReceiver,
 * sent from the IntentService worker thread.
 */
package com.bravoto.sdk.lynxed.linphone_wrapper;

import android.app.IntentService;
import android.content.Intent;

public class CallActionService extends IntentService {

    public CallActionService() {
        super("");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean isHangup = intent.getBooleanExtra("hangup", false);
        boolean isSwitching = intent.getBooleanExtra("switching", false);
        // Hangup is checked first, so an intent with both extras set only hangs up. setClass makes
        // each broadcast explicit, so only CallActionReceiver gets it.
        if (isHangup) {
            Intent hangupIntent = new Intent("com.bravoto.sdk.lynxed.HANGUP_ACTION");
            hangupIntent.setClass(this, CallActionReceiver.class);
            this.sendBroadcast(hangupIntent);
        } else if(isSwitching) {
            Intent switchCallIntent = new Intent("com.bravoto.sdk.lynxed.SWITCHING_ACTION");
            switchCallIntent.setClass(this, CallActionReceiver.class);
            this.sendBroadcast(switchCallIntent);
        }
    }
}
