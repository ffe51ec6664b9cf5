/*
 * For intents whose action equals ACTION ignoring case, rebuilds a NotificationObject from the
 * nested notification bundle and passes it to the optional handler. A null intent, missing extras
 * or a missing bundle are ignored; without a handler the built object is dropped.
 */
package com.bravoto.sdk.common.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationsObjectReceiver constructor(private val notificationsHandler: NotificationsHandler?) : BroadcastReceiver() {
    companion object {
        val ACTION = "com.bravoto.sdk.NOTIFICATION"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action.equals(ACTION, true)) intent?.extras?.let {
            it.getBundle(NotificationObject.NOTIFICATION_KEY)?.let { b ->
                val notification = NotificationObject.fromBundle(b)
                notificationsHandler?.onNotificationReceived(notification)
            }
        }
    }

    interface NotificationsHandler {
        fun onNotificationReceived(remoteMessage: NotificationObject)
    }
}
