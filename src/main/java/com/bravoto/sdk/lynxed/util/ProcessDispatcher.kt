package com.bravoto.sdk.lynxed.util

import android.os.AsyncTask
import android.os.CountDownTimer

/**
 * Use this class to dispatch blocking processes to
 * background threads and get the results safely in
 * the foreground thread.
 */
class ProcessDispatcher {

    class ProcessTask(private val backgroundProcess: () -> Any?,
                      private val foregroundResponse: ((Any?) -> Unit)?,
                      private val expirationTimer: CountDownTimer?) : AsyncTask<Void, Void, Any?>() {

        override fun doInBackground(vararg params: Void?) = backgroundProcess.invoke()

        override fun onPostExecute(result: Any?) {
            // The process finished in time, so the expiration must not fire the callback again
            expirationTimer?.cancel()
            foregroundResponse?.invoke(result)
        }

        override fun onCancelled() = expirationTimer?.cancel() ?: Unit

    }

    private class ProcessResultTask(val backgroundProcess: () -> Boolean,
                                    val foregroundSuccessResponse: () -> Unit,
                                    val foregroundFailureResponse: () -> Unit) : AsyncTask<Void, Void, Boolean>() {

        override fun doInBackground(vararg params: Void?) = backgroundProcess.invoke()

        override fun onPostExecute(success: Boolean) {
            if (success) foregroundSuccessResponse.invoke() else foregroundFailureResponse.invoke()
        }

    }

    companion object {

        /**
         * Performs a background process and returns to the
         * foreground thread the result received from the
         * blocking background process.
         * @param backgroundProcess Process to perform in a background thread
         * @param foregroundResponse Callback to be called in the foreground thread to receive the response
         * @param expirationTimeMillis Expiration time, process and callback will be cancelled in the specified time (in milliseconds)
         * @return Returns the asynchronous background task
         */
        internal fun dispatchBackgroundProcess(backgroundProcess: () -> Any?,
                                               foregroundResponse: ((Any?) -> Unit)? = null,
                                               expirationTimeMillis: Long = 0): ProcessTask {
            var asyncTask: ProcessTask? = null
            val countDownTimer = expirationTimeMillis.takeIf { it > 0 }?.let { expirationTime ->
                object : CountDownTimer(expirationTime, expirationTime) {
                    override fun onTick(millisUntilFinished: Long) = Unit
                    override fun onFinish() {
                        asyncTask?.cancel(true)
                        foregroundResponse?.invoke(null)
                    }
                }.start()
            }
            asyncTask = ProcessTask(backgroundProcess, foregroundResponse, countDownTimer)
            asyncTask.execute()
            return asyncTask
        }

        /**
         * Performs a background process and returns void to the
         * foreground thread. Use callbacks to know the result of
         * the received expected by the blocking background process.
         * @param backgroundProcess Process to perform in a background thread
         * @param foregroundSuccessResponse Callback to be called in the foreground thread if the expected result successfully returns
         * @param foregroundFailureResponse Callback to be called in the foreground thread if the expected result DOES NOT returns
         */
        internal fun dispatchBackgroundProcess(backgroundProcess: () -> Boolean,
                                               foregroundSuccessResponse: () -> Unit,
                                               foregroundFailureResponse: () -> Unit) {
            ProcessResultTask(backgroundProcess, foregroundSuccessResponse, foregroundFailureResponse).execute()
        }

    }

}
