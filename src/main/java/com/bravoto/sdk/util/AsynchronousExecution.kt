/*
 * Runs posted Runnables one at a time on a private background HandlerThread, either at once or
 * after a delay.
 */
package com.bravoto.sdk.util

import android.os.Handler
import android.os.HandlerThread
import java.util.UUID

class AsynchronousExecution {
    private val messageHandler : Handler

    init {
        val handlerThread = HandlerThread(UUID.randomUUID().toString())
        handlerThread.start()
        messageHandler = Handler(handlerThread.looper)
    }

    protected fun finalize() {
        // quitSafely lets messages that are already due run, but drops delayed ones that are not
        // yet due.
        messageHandler.looper.quitSafely()
    }

    fun post(runnable: Runnable) {
        messageHandler.post(runnable)
    }

    fun postDelayed(runnable: Runnable, delayMs: Long) {
        messageHandler.postDelayed(runnable, delayMs)
    }
}
