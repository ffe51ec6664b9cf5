/*
 * Tracks whether the app is in the foreground or background by watching activity lifecycle
 * callbacks, and tells registered listeners when that state changes. A resumed activity cancels
 * any pending background switch and, if the app was marked background, flips it to foreground at
 * once. A paused activity only schedules the background switch on a Handler after BACKGROUND_DELAY
 * milliseconds. If another activity resumes within that window, for example during a move between
 * two screens, the switch is cancelled and no listener sees a change.
 */
package com.bravoto.sdk.common.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.util.Log
import com.bravoto.sdk.util.SingletonHolder
import java.util.ArrayList

class BackgroundManager private constructor(application: Application) : Application.ActivityLifecycleCallbacks {

    /**
     * Registration happens during construction, so callbacks start with the first activity event
     * after the instance is created.
     */
    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    companion object : SingletonHolder<BackgroundManager, Application>(::BackgroundManager){
        /**
         * Delay in milliseconds between a pause and the background switch; the setter is private
         * to the companion.
         */
        var BACKGROUND_DELAY = 500L
            private set
    }

    private val mBackgroundDelayHandler: Handler = Handler()
    /**
     * Starts as true, so the first resumed activity always produces a foreground notification.
     */
    private var mInBackground: Boolean = true
    /**
     * Non-null only while a background switch is scheduled and not yet run or cancelled.
     */
    private var mBackgroundTransition: Runnable? = null
    private val listeners = ArrayList<BackgroundManager.Listener>()

    interface Listener {
        fun onBecameForeground()

        fun onBecameBackground()
    }

    override fun onActivityResumed(activity: Activity) {
        // Cancels a switch scheduled by a preceding pause, so a quick pause/resume pair never
        // reports background.
        if (mBackgroundTransition != null) {
            mBackgroundDelayHandler.removeCallbacks(mBackgroundTransition!!)
            mBackgroundTransition = null
        }

        if (mInBackground) {
            mInBackground = false
            notifyOnBecameForeground()
            Log.i("Background", "Application went to foreground")
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // Schedules at most one pending switch; repeated pauses while one is queued, or pauses
        // while already in background, do nothing.
        if (!mInBackground && mBackgroundTransition == null) {
            mBackgroundTransition = object : Runnable {
                override fun run() {
                    mInBackground = true
                    // Clearing the reference lets the next pause after a later resume schedule a
                    // new switch.
                    mBackgroundTransition = null
                    notifyOnBecameBackground()
                    Log.i("Background", "Application went to background")
                }
            }

            mBackgroundDelayHandler.postDelayed(mBackgroundTransition!!, BACKGROUND_DELAY)
        }
    }

    internal fun registerListener(listener: BackgroundManager.Listener) {
        listeners.add(listener)
    }

    internal fun unregisterListener(listener: BackgroundManager.Listener) {
        listeners.remove(listener)
    }

    internal fun isInBackground(): Boolean {
        return mInBackground
    }

    private fun notifyOnBecameBackground() {
        // Each listener's exception is caught and logged, so one failing listener does not stop
        // the rest from being notified.
        for (listener in listeners) {
            try {
                listener.onBecameBackground()
            } catch (exc: Exception) {
                Log.e("Background", "Listener threw exception!", exc)
            }

        }
    }

    private fun notifyOnBecameForeground() {
        for (listener in listeners) {
            try {
                listener.onBecameForeground()
            } catch (exc: Exception) {
                Log.i("Background", "Listener threw exception!", exc)
            }

        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }
}
