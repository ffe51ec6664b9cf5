/*
 * Decodes DTMF tones through a Controller and reports outcomes to subclasses through four abstract
 * hooks. onCreate creates the wake lock and the Controller, then the permission check either
 * starts decoding or asks for RECORD_AUDIO, whose answer arrives in onRequestPermissionsResult.
 * The Controller calls back here for its audio source and for start, result and error events;
 * result and error stop it before the subclass hook runs.
 */
package com.bravoto.sdk.common

import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.app.ActivityCompat
import com.bravoto.sdk.R
import com.bravoto.sdk.lynxed.dtmf.wpam_recognizer.Controller

abstract class BravotoDTMFActivity : Activity(), Controller.ControllerListener {

    companion object {
        /**
         * Request code matched in onRequestPermissionsResult.
         */
        val PERMISSION_REQUEST_AUDIO_RECORD = 0
    }

    private lateinit var wakeLock: PowerManager.WakeLock
    private lateinit var controller: Controller

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val pManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Keeps the screen bright and wakes it on acquire; held from onResume until onPause.
        wakeLock = pManager.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "tag")

        controller = Controller(this)
        checkAudioRecordPermission()
    }

    override fun onResume() {
        super.onResume()
        wakeLock.acquire()
    }

    override fun onPause() {
        super.onPause()
        if (wakeLock.isHeld) {
            wakeLock.release()
        }
        // Decoding stops on pause and is restarted only by onCreate's permission check or
        // retryDTMFDecoding.
        if (controller.isStarted) {
            controller.stop()
        }
    }

    final override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == PERMISSION_REQUEST_AUDIO_RECORD) {
            // One permission is requested, so only the first result counts; an empty array, as on
            // a cancelled request, is treated as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("DTMF", "Write external permission granted")
                controller.start()
            } else {
                audioRecordPermissionNotGranted()
            }
        }
    }

    final override fun onStartDecoding(sender: Controller) {
        dtmfDecodingStarted()
    }

    // Records from the microphone when idle, from the call downlink otherwise.
    final override fun getAudioSource(): Int {
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return if (telephonyManager.callState == TelephonyManager.CALL_STATE_IDLE) MediaRecorder.AudioSource.MIC
        else MediaRecorder.AudioSource.VOICE_DOWNLINK
    }

    final override fun onStopDecoding(
        sender: Controller,
        result: String) {
        sender.stop()
        dtmfDecodingSucceeded(result)
    }

    final override fun onErrorDecoding(sender: Controller) {
        sender.stop()
        dtmfDecodingFailed()
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun checkAudioRecordPermission() {
        // Below API 23 RECORD_AUDIO is granted at install, so decoding starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                controller.start()
            } else {
                // OK dismisses the explanation and then opens the system prompt, whose answer
                // comes back in onRequestPermissionsResult.
                AlertDialog.Builder(this)
                    .setTitle(R.string.audio_access)
                    .setMessage(R.string.grant_audio_access)
                    .setPositiveButton(android.R.string.ok) { dialog, _ ->
                        dialog.dismiss()
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(android.Manifest.permission.RECORD_AUDIO),
                            PERMISSION_REQUEST_AUDIO_RECORD
                        )
                    }
                    .show()
            }
        } else {
            controller.start()
        }
    }

    abstract fun audioRecordPermissionNotGranted()
    abstract fun dtmfDecodingFailed()
    abstract fun dtmfDecodingStarted()
    abstract fun dtmfDecodingSucceeded(url: String)

    /**
     * Stops the current Controller, then after 100 ms on the calling thread's looper builds a
     * fresh one and reruns the permission check, which starts it if access is granted.
     */
    protected fun retryDTMFDecoding() {
        controller.stop()
        Handler().postDelayed({
            controller = Controller(this)
            checkAudioRecordPermission()
        }, 100)
    }
}
