/*
 * Stores the notification's response type (-1 when the extra is absent) and its bundle on the
 * BravotoApp instance, then opens the activity returned by launcherActivity as single-top and
 * finishes itself.
 */
package com.bravoto.sdk.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.bravoto.sdk.common.notifications.NotificationObject

class NotificationTriggerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val app = application as BravotoApp
        app.pendingNotificationType = intent.getIntExtra("NOTIFICATION_RESPONSE", -1)
        app.pendingNotification = intent.getBundleExtra(NotificationObject.NOTIFICATION_KEY)

        val intent = Intent(this, app.launcherActivity())
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        finish()
    }
}
