/*
 * Serializable notification model built from a push data map or rebuilt from a Bundle. newInstance
 * reads the message, push id and a JSON extra whose category name picks the Category. toBundle and
 * fromBundle round-trip id, message, category name and epoch-millisecond timestamp under their own
 * keys. isValid treats a notification as current only within 30 seconds of its timestamp.
 */
package com.bravoto.sdk.common.notifications

import android.os.Bundle
import android.util.Log
import java.io.Serializable
import java.util.Date
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class NotificationObject(id: String?, newMessage: String?, newCategory: Category, epochMillis: Long) : Serializable {
    companion object {
        /**
         * Bundle key under which the receiver and the trigger activity find a nested notification
         * bundle.
         */
        val NOTIFICATION_KEY = "NOTIFICATION"

        private const val NOTIFICATION_MESSAGE_KEY = "message"
        private const val NOTIFICATION_EXTRA_DATA_KEY = "extra_data"
        private const val NOTIFICATION_CATEGORY_KEY = "category"
        private const val NOTIFICATION_PUSH_ID = "push_id"

        private const val NOTIFICATION_CATEGORY_INCOMING_CALL = "INCOMING_CALL"
        private const val NOTIFICATION_CATEGORY_END_CALL = "END_CALL"
        private const val NOTIFICATION_CATEGORY_MISSED_CALL = "MISSED_CALL"
        private const val NOTIFICATION_CATEGORY_SECOND_CALL = "SECOND_CALL"

        private const val MESSAKE_KEY = "MESSAGE_KEY"
        private const val CATEGORY_KEY = "CATEGORY_KEY"
        private const val TIMESTAMP_KEY = "TIMESTAMP_KEY"
        private const val PUSH_ID_KEY = "PUSH_ID_KEY"

        fun newInstance(data: Map<String, String>, date: Date): NotificationObject {
            val messageTxt = data[NOTIFICATION_MESSAGE_KEY]
            val extra = data[NOTIFICATION_EXTRA_DATA_KEY]
            val pushID = data[NOTIFICATION_PUSH_ID]

            var category = NotificationObject.Category.NONE
            // Without extra data the category stays NONE; malformed JSON or a missing category
            // field makes JSONObject throw JSONException.
            extra?.let {
                val extraData: JSONObject = JSONObject(it)
                val categoryName: String = extraData.getString(NOTIFICATION_CATEGORY_KEY)
                // Names match case-insensitively, so "incoming_call" gives INCOMING_CALL; an
                // unknown name leaves NONE.
                if (categoryName.equals(NOTIFICATION_CATEGORY_INCOMING_CALL, true))
                    category = NotificationObject.Category.INCOMING_CALL
                else if (categoryName.equals(NOTIFICATION_CATEGORY_END_CALL, true))
                    category = NotificationObject.Category.END_CALL
                else if (categoryName.equals(NOTIFICATION_CATEGORY_MISSED_CALL, true))
                    category = NotificationObject.Category.MISSED_CALL
                else if (categoryName.equals(NOTIFICATION_CATEGORY_SECOND_CALL, true))
                    category = NotificationObject.Category.SECOND_CALL

                Log.d("TAG", data.toString())
            }

            return NotificationObject(pushID, messageTxt, category, date)
        }

        fun fromBundle(bundle: Bundle): NotificationObject {
            // The bundle must hold a category name written by toBundle, since valueOf throws
            // IllegalArgumentException for any other or missing name; a missing timestamp reads as
            // 0.
            return NotificationObject(
                bundle.getString(PUSH_ID_KEY),
                bundle.getString(MESSAKE_KEY),
                Category.valueOf(bundle.getString(CATEGORY_KEY) ?: ""),
                bundle.getLong(TIMESTAMP_KEY)
            )
        }
    }

    enum class Category {
        NONE,
        INCOMING_CALL,
        END_CALL,
        MISSED_CALL,
        SECOND_CALL
    }

    val id = id
    val message = newMessage
    val category = newCategory
    /**
     * Epoch milliseconds; getTimestamp wraps it in a new Date on each call.
     */
    private val timestampMillis = epochMillis

    constructor(id: String?, newMessage: String?, newCategory: Category, date: Date)
            : this(id, newMessage, newCategory, date.time)

    fun getTimestamp(): Date = Date(timestampMillis)
    fun toBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString(PUSH_ID_KEY, id)
        bundle.putString(MESSAKE_KEY, message)
        // Stores the enum name, which fromBundle parses back with valueOf.
        bundle.putString(CATEGORY_KEY, category.name)
        bundle.putLong(TIMESTAMP_KEY, timestampMillis)
        return bundle
    }

    /**
     * diff is now minus timestamp, truncated to whole seconds: a notification is valid for less
     * than 30 s after its timestamp. One 5 minutes old gives 300 and fails.
     */
    fun isValid(): Boolean {
        var isValid = false
        getTimestamp()?.let { epoch ->
            val diff = Date().time - epoch.time
            // A timestamp ahead of the clock gives a negative diff, which also passes.
            isValid = TimeUnit.MILLISECONDS.toSeconds(diff) < 30
        }
        return isValid
    }
}
