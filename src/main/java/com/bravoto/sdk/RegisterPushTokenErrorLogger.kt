/*
 * Logs an Error's message at debug level; message-less errors are skipped.
 */
package com.bravoto.sdk

import android.util.Log

object RegisterPushTokenErrorLogger : (Error) -> Unit {
    override fun invoke(it: Error) { it.message?.let { Log.d("Mensamatic registration", "Error $it") } }
}
