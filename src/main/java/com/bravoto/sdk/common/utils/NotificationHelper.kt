/*
 * Builds and posts the SDK's call notifications: an incoming call with answer and hang-up actions,
 * a running missed-call count, and an answered-call notice. On Android O and later each method
 * first creates its notification channel once, recording this in a SharedPreferencesManager flag
 * so later calls skip creation. Action and content intents open NotificationTriggerActivity with a
 * NOTIFICATION_RESPONSE code and the NotificationObject packed as a bundle. Each kind of
 * notification is posted under a fixed id, so posting again replaces the earlier one, and
 * removeAllNotifications cancels those ids and empties the in-memory notificationsList.
 */
package com.bravoto.sdk.common.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.bravoto.sdk.R
import com.bravoto.sdk.common.NotificationTriggerActivity
import com.bravoto.sdk.common.notifications.NotificationObject
import com.bravoto.sdk.util.*
import java.util.ArrayList

/**
 * The private constructor means there are no instances, and every member is reached through the
 * companion.
 */
class NotificationHelper private constructor() {

    companion object {
        private const val NOTIFICATION_HEADER = " Notification"

        const val NOTIFICATION_EXPIRATION_TIME_SECONDS = 30L

        private const val INCOMING_CALL_CHANNEL_ID = "incoming_cal_channel_id"
        private const val MISSING_CALL_CHANNEL_ID = "missing_call_channel_id"

        /**
         * Used as the notification id of the incoming-call notification.
         */
        const val INCOMING_CALL: Int = 200
        private val MISS_CALL = 400
        const val NOTIFICATION_RESPONSE: String = "NOTIFICATION_RESPONSE"
        /**
         * Used both as the response code put in the answer intent and as that PendingIntent's
         * request code.
         */
        const val ANSWER_CALL: Int = 100
        const val HANGUP_CALL: Int = 300
        private val RESUME_CALL: Int = 500

        val notificationsList = ArrayList<NotificationObject>()

        @Synchronized
        internal fun addNotification(notificationObject: NotificationObject) {
            notificationsList.add(notificationObject)
        }

        @Synchronized
        private fun clearNotifications() {
            notificationsList.clear()
        }

        @Synchronized
        internal fun getIncomingNotification(): NotificationObject? {
            // Returns the oldest entry without removing it, or null when the list is empty.
            return if (notificationsList.size > 0) {
                notificationsList[0]
            } else null
        }

        private fun getNotificationBuilder(context: Context, channelID: String): NotificationCompat.Builder {
            // Before O the builder is created without a channel id, because channels only exist
            // from O on.
            val builder : NotificationCompat.Builder = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationCompat.Builder(context, channelID)
            } else {
                NotificationCompat.Builder(context)
            }
            // The title is the application name followed by " Notification", and the timestamp is
            // the moment the builder is created.
            builder.setContentTitle(context.getString(R.string.application_name) + " Notification")
                    .setWhen(System.currentTimeMillis())

            return builder
        }

        internal fun showIncomingCallNotification(context: Context, notificationObject: NotificationObject) {

            //Initializing notification channels for Android Oreo
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val sharedPreferencesManager = SharedPreferencesManager(context)
                // The flag is persisted, so the channel is created only once per install. If the
                // flag is set but the channel is missing, it is not recreated here.
                if (!sharedPreferencesManager.incomingCallsChannelExists) {
                    val importance = NotificationManager.IMPORTANCE_HIGH
                    val notificationChannel = NotificationChannel(
                            INCOMING_CALL_CHANNEL_ID,
                            context.resources.getString(R.string.incoming_call_channel_name),
                            importance)
                    notificationChannel.description = context.resources.getString(R.string.incoming_call_channel_description)
                    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.createNotificationChannel(notificationChannel)
                    sharedPreferencesManager.incomingCallsChannelExists = true
                }
            }

            val resources = context.resources
            val builder = getNotificationBuilder(context, INCOMING_CALL_CHANNEL_ID)
            builder.setContentText(resources.getString(R.string.call_incoming))
                    .setSmallIcon(android.R.drawable.sym_call_incoming)

            // Priority only governs behaviour before O; from O on, the channel's IMPORTANCE_HIGH
            // takes its place.
            builder.priority = NotificationCompat.PRIORITY_HIGH

            val answerIntent = Intent(context, NotificationTriggerActivity::class.java)
            // With SINGLE_TOP, if NotificationTriggerActivity is already on top, it receives the
            // intent through onNewIntent instead of a new instance being started.
            answerIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            answerIntent.putExtra(NOTIFICATION_RESPONSE, ANSWER_CALL)
            answerIntent.putExtra(NotificationObject.NOTIFICATION_KEY, notificationObject.toBundle())

            // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so the
            // newest NotificationObject is delivered. The different request codes of the answer
            // and hang-up intents keep them as separate PendingIntents.
            val answerPendingIntent = PendingIntent.getActivity(context, ANSWER_CALL, answerIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT)

            val hangupIntent = Intent(context, NotificationTriggerActivity::class.java)
            hangupIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            hangupIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            hangupIntent.putExtra(NOTIFICATION_RESPONSE, HANGUP_CALL)
            hangupIntent.putExtra(NotificationObject.NOTIFICATION_KEY, notificationObject.toBundle())

            val hangupPendingIntent = PendingIntent.getActivity(context, 101, hangupIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT)

            builder.addAction(android.R.drawable.ic_menu_call, resources.getString(R.string.call_answer),
                    answerPendingIntent)
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel,
                    resources.getString(R.string.call_hangup), hangupPendingIntent)
            val notification = builder.build()

            // Posted under id INCOMING_CALL, so a second incoming call replaces the first
            // notification instead of adding another.
            showNotification(context, notification, INCOMING_CALL)
        }

        internal fun showMissCallNotification(context: Context) {

            //Initializing notification channels for Android Oreo
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val sharedPreferencesManager = SharedPreferencesManager(context)
                if (!sharedPreferencesManager.missingCallsChannelExists) {
                    val importance = NotificationManager.IMPORTANCE_DEFAULT
                    val notificationChannel = NotificationChannel(
                            MISSING_CALL_CHANNEL_ID,
                            context.resources.getString(R.string.missing_call_channel_name),
                            importance)
                    notificationChannel.description = context.resources.getString(R.string.missing_call_channel_description)
                    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.createNotificationChannel(notificationChannel)
                    sharedPreferencesManager.missingCallsChannelExists = true
                }
            }

            val builder = getNotificationBuilder(context, MISSING_CALL_CHANNEL_ID)

            var messageString: String?

            var numberMissCall = SharedPreferencesManager(context).missingCalls + 1
            // The incremented count is stored before building the text. For example, a stored 0
            // becomes 1 and the singular string is shown; a stored 2 becomes 3 and the plural
            // string is formatted with 3.
            SharedPreferencesManager(context).missingCalls = numberMissCall

            if (numberMissCall == 1) {
                messageString = context.resources.getString(R.string.missed_call_singular)
            } else {
                messageString = context.resources.getString(R.string.missed_call_plural)
                messageString = String.format(messageString, numberMissCall)
            }

            builder.setContentText(messageString).setSmallIcon(android.R.drawable.sym_call_missed)
            // The sound is set on the builder, which matters before O; from O on, the channel
            // settings apply.
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

            val notification = builder.build()

            // Reusing id MISS_CALL makes one notification show the running count instead of one
            // notification per missed call.
            showNotification(context, notification, MISS_CALL)
        }

        private fun showNotification(context: Context, notification: Notification, id: Int) {
            val notificationManager: NotificationManager = context.getSystemService(
                    Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(id, notification)
        }

        /**
         * Shows an answered-call notice whose tap opens NotificationTriggerActivity with
         * RESUME_CALL. It posts to the missed-call channel and creates that channel if the flag is
         * unset.
         */
        internal fun showCallNotification(context: Context, notificationObject: NotificationObject) {
            //Initializing notification channels for Android Oreo
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val sharedPreferencesManager = SharedPreferencesManager(context)
                if (!sharedPreferencesManager.missingCallsChannelExists) {
                    val importance = NotificationManager.IMPORTANCE_DEFAULT
                    val notificationChannel = NotificationChannel(
                            MISSING_CALL_CHANNEL_ID,
                            context.getResources().getString(R.string.missing_call_channel_name),
                            importance)
                    notificationChannel.description = context.resources.getString(R.string.missing_call_channel_description)
                    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.createNotificationChannel(notificationChannel)
                    sharedPreferencesManager.missingCallsChannelExists = true
                }
            }
            val hangupIntent = Intent(context, NotificationTriggerActivity::class.java)
            hangupIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            hangupIntent.putExtra(NOTIFICATION_RESPONSE, RESUME_CALL)
            hangupIntent.putExtra(NotificationObject.NOTIFICATION_KEY, notificationObject.toBundle())

            // Request code 0 sets this PendingIntent apart from the answer and hang-up
            // PendingIntents, which use other request codes.
            val hangupPendingIntent = PendingIntent.getActivity(context, 0, hangupIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT)

            val builder = getNotificationBuilder(context, MISSING_CALL_CHANNEL_ID)
            builder.setContentText(context.getResources().getString(R.string.call_answered))
                    .setTicker(null)
                    .setSmallIcon(android.R.drawable.sym_action_call)
                    .setContentIntent(hangupPendingIntent)

            val notification = builder.build()
            // Id 100 is also one of the ids cancelled in removeAllNotifications.
            showNotification(context, notification, 100)
        }

        /**
         * Cancelling an id with no posted notification has no visible effect.
         */
        internal fun removeNotification(context: Context, notificationId: Int) {
            val notificationManager: NotificationManager = context.getSystemService(
                    Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(notificationId)
        }

        internal fun removeAllNotifications(context: Context) {
            // Cancels every fixed id that the show methods post under, then clears the queued
            // NotificationObjects.
            removeNotification(context, INCOMING_CALL)
            removeNotification(context, MISS_CALL)
            removeNotification(context, 100)
            removeNotification(context, MISS_CALL)
            clearNotifications()
        }
    }
}
