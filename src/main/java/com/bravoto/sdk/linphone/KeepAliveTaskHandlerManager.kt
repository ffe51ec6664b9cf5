/*
 * Schedules one KeepAliveTask per execute call on its own HandlerThread and races it against a
 * 30-second timeout on a second thread, forwarding only the first result to its listener. The task
 * is posted 100 ms after execute; its finish or the timeout calls onPairingResult, which cancels
 * the other side through runnablesByTask and quits both threads. The exited flag, reset by each
 * execute, keeps a result from being forwarded twice.
 */
package com.bravoto.sdk.linphone

import android.content.Context
import android.os.Handler
import android.os.HandlerThread

import com.bravoto.sdk.lynxed.LynxedManager
import com.bravoto.sdk.lynxed.messages.PairStatusManager
import com.bravoto.sdk.util.SharedPreferencesManager
import com.bravoto.sdk.util.SingletonHolder

class KeepAliveTaskHandlerManager private constructor(private val context: Context): KeepAliveTask.KeepAliveTaskListener {

    /**
     * Maps each task to its timeout runnable, so clearAllRunnables can cancel the task on
     * keepAliveHandler and the timeout on timeHandler.
     */
    private val runnablesByTask: MutableMap<KeepAliveTask, Runnable> = HashMap()
    private var timeHandlerThread: HandlerThread? = null
    private var timeHandler: Handler? = null
    private var keepAliveHandlerThread: HandlerThread? = null
    private var keepAliveHandler: Handler? = null
    private var listener: KeepAliveTaskHandlerManagerListener? = null
    private var exited: Boolean = false

    companion object : SingletonHolder<KeepAliveTaskHandlerManager, Context>(::KeepAliveTaskHandlerManager)

    protected fun finalize() {
        finalizeAllThreads()
    }

    override fun onPairingResult(
        sender: KeepAliveTask,
        keepAliveResult: PairStatusManager.Status
    ) {
        sender.keepAliveTaskListener = null
        clearAllRunnables()
        synchronized(this) {
            // Synchronized check-and-set: whichever of the task and the timeout gets here first
            // forwards its result; the later one returns.
            if (exited) {
                return
            } else {
                exited = true
            }
        }
        listener?.onPairingResult(keepAliveResult)
        // The listener gets every first result, but only a nonzero value is broadcast, e.g. 403 is
        // broadcast and 0 is not.
        if (keepAliveResult.value != 0) {
            val lynxedManager = LynxedManager.getInstance(context)
            lynxedManager.sendBroadcastWithKeepAliveState(keepAliveResult)
        }

        finalizeAllThreads()
    }

    internal fun execute(context: Context, listener: KeepAliveTaskHandlerManagerListener?) {
        // Stops the previous run's callbacks and threads before new ones are created. Its task is
        // detached and forgotten, so a late result of it is not taken for this run's.
        runnablesByTask.keys.forEach { it.keepAliveTaskListener = null }
        clearAllRunnables()
        runnablesByTask.clear()
        finalizeAllThreads()
        this.listener = listener
        exited = false
        timeHandlerThread = HandlerThread("TimeHandlerThread")
        timeHandlerThread?.start()
        timeHandler = Handler(timeHandlerThread!!.looper)

        keepAliveHandlerThread = HandlerThread("KeepAliveHandlerThread")
        keepAliveHandlerThread?.start()
        keepAliveHandler = Handler(keepAliveHandlerThread!!.looper)
        val keepAliveTask = KeepAliveTask(context)
        keepAliveTask.keepAliveTaskListener = this
        keepAliveHandler?.postDelayed(keepAliveTask, 100)
        // Timeout: reports an error if the task has not finished and the device is no longer paired
        val runnable = Runnable {
            if (!exited) {
                val preferencesManager = SharedPreferencesManager(context)
                if (!preferencesManager.isPaired()) {
                    onPairingResult(keepAliveTask, PairStatusManager.Status.Error)
                } else {
                    // Still paired: the threads are stopped without telling the listener, and
                    // exited stays false.
                    clearAllRunnables()
                    finalizeAllThreads()
                }
            }
        }
        runnablesByTask[keepAliveTask] = runnable
        timeHandler?.postDelayed(runnable, 30000)
    }

    /**
     * Cancels pending work and quits the threads without notifying anyone and without setting
     * exited.
     */
    internal fun onBackground() {
        clearAllRunnables()
        finalizeAllThreads()
    }

    @Synchronized
    private fun clearAllRunnables() {
        runnablesByTask.keys.forEach {
            keepAliveHandler?.removeCallbacks(it)
        }
        runnablesByTask.values.forEach {
            timeHandler?.removeCallbacks(it)
        }
    }

    private fun finalizeAllThreads() {
        if (keepAliveHandlerThread?.isAlive == true) {
            // quitSafely lets messages already due finish but drops delayed ones, such as a
            // pending 30-second timeout.
            keepAliveHandlerThread?.quitSafely()
        }
        if (timeHandlerThread?.isAlive == true) {
            timeHandlerThread?.quitSafely()
        }
    }

    interface KeepAliveTaskHandlerManagerListener {
        fun onPairingResult(keepAliveResult: PairStatusManager.Status)
    }
}
