/*
 * Broadcast receiver tied to a BravotoVPNActivity whose application it keeps as a BravotoApp. It
 * defines keep-alive action and extra names, and its onReceive ignores every intent.
 */
package com.bravoto.sdk.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bravoto.sdk.common.BravotoApp
import com.bravoto.sdk.common.BravotoVPNActivity

class KeepAliveBroadcastReceiver(bravotoVPNActivity: BravotoVPNActivity): BroadcastReceiver() {

    companion object {
        /**
         * Action name paired with the FIELD_ extra keys below.
         */
        val INTENT_KEEPALIVE = "com.bravoto.fermaxapp.KeepAliveBroadcastReceiver.KEEP_ALIVE"
        val FIELD_KEEPALIVE = "alive"
        val FIELD_STOPAPP = "stop"
    }

    /**
     * Construction throws ClassCastException unless the activity's application is a BravotoApp.
     */
    val bravotoApp = bravotoVPNActivity.application as BravotoApp
    override fun onReceive(context: Context, intent: Intent) {

    }

}
