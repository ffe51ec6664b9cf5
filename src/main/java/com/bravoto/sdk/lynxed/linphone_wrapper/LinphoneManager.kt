/*
 * Wraps a single LinphoneCore for the app's SIP calling, together with the Android audio,
 * vibration, wake-lock, proximity and network state around it. The companion's initiate copies
 * config assets and fixes their file paths. createAndStart then builds the one instance, picks a
 * free SIP port, creates the core with this object as its listener and starts a timer that drives
 * iterate. Core callbacks such as callState adjust ringing, audio focus, audio mode and wake
 * locks, then pass through the inner ListenerDispatcher to the service listener and to the
 * registered simple listeners. destroy sets exited, stops the timer and clears the instance, so
 * createAndStart may run again.
 */
package com.bravoto.sdk.lynxed.linphone_wrapper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.PowerManager.WakeLock
import android.os.Vibrator
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup

import com.bravoto.sdk.R
import com.bravoto.sdk.common.BravotoApp
import com.bravoto.sdk.keychain.KeyChainManager
import com.bravoto.sdk.lynxed.linphone_wrapper.LinphoneSimpleListener.ConnectivityChangedListener
import com.bravoto.sdk.lynxed.linphone_wrapper.LinphoneSimpleListener.LinphoneOnAudioChangedListener
import com.bravoto.sdk.lynxed.linphone_wrapper.LinphoneSimpleListener.LinphoneOnCallEncryptionChangedListener
import com.bravoto.sdk.lynxed.linphone_wrapper.LinphoneSimpleListener.LinphoneOnCallStateChangedListener
import com.bravoto.sdk.lynxed.linphone_wrapper.LinphoneSimpleListener.LinphoneOnDTMFReceivedListener
import com.bravoto.sdk.lynxed.linphone_wrapper.LinphoneSimpleListener.LinphoneServiceListener
import com.bravoto.sdk.util.SharedPreferencesManager
import com.bravoto.sdk.vpn.VPNManager
import com.bravoto.sdk.vpn.strongswan.logic.VpnStateService

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.DatagramSocket
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.util.HashSet
import java.util.Timer
import java.util.TimerTask

import org.linphone.core.LinphoneAddress
import org.linphone.core.LinphoneAuthInfo
import org.linphone.core.LinphoneCall
import org.linphone.core.LinphoneCall.State
import org.linphone.core.LinphoneCallParams
import org.linphone.core.LinphoneCallStats
import org.linphone.core.LinphoneChatMessage
import org.linphone.core.LinphoneChatRoom
import org.linphone.core.LinphoneContent
import org.linphone.core.LinphoneCore
import org.linphone.core.LinphoneCore.EcCalibratorStatus
import org.linphone.core.LinphoneCore.GlobalState
import org.linphone.core.LinphoneCore.RegistrationState
import org.linphone.core.LinphoneCore.RemoteProvisioningState
import org.linphone.core.LinphoneCoreException
import org.linphone.core.LinphoneCoreFactory
import org.linphone.core.LinphoneCoreListener
import org.linphone.core.LinphoneEvent
import org.linphone.core.LinphoneFriend
import org.linphone.core.LinphoneFriendList
import org.linphone.core.LinphoneInfoMessage
import org.linphone.core.LinphoneProxyConfig
import org.linphone.core.PublishState
import org.linphone.core.SubscriptionState
import org.linphone.mediastream.Log
import org.linphone.mediastream.Version
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration.AndroidCamera
import org.linphone.mediastream.video.capture.hwconf.Hacks

/**
 * Passed as the listener to createLinphoneCore, so the core reports global, call, encryption,
 * DTMF, status and calibration events through the overrides below; the remaining overrides are
 * empty or only log.
 */
class LinphoneManager : LinphoneCoreListener {
    /**
     * Built from filesDir in the constructor; it becomes "/.linphonerc" when filesDir is null,
     * because filesPath then falls back to an empty string.
     */
    val linphoneConfigFile: String
    /**
     * Reads and writes the voice-call stream; the setter passes flags 0, so no system volume UI is
     * shown.
     */
    var volume: Int
        get() = audioManager.getStreamVolume(LINPHONE_VOLUME_STREAM)
        set(volume) {
            Log.d("VOLUME PREFERENCES", "Set volume $volume")
            audioManager.setStreamVolume(LINPHONE_VOLUME_STREAM, volume, 0)
        }
    private val context: Context
    private var mListenerDispatcher: ListenerDispatcher
    private val audioManager: AudioManager
    private val mVibrator: Vibrator
    private val powerManager: PowerManager
    private val connectivityManager: ConnectivityManager
    private val resources: Resources
    /**
     * Single slot: setOnDTMFReceivedListener replaces any earlier listener, and dtmfReceived skips
     * delivery while it is null.
     */
    private var dtmfReceivedListener: LinphoneOnDTMFReceivedListener? = null
    /**
     * Partial (CPU only) wake lock, created lazily on the first StreamsRunning and reused after
     * that; callState releases it when the last call ends.
     */
    private var incallWakeLock: WakeLock? = null
    /**
     * Created by startRinging and released and cleared by stopRinging; startRinging only builds a
     * new player while this is null.
     */
    private var mRingerPlayer: MediaPlayer? = null
    private val filesPath: String
    /**
     * Set only when requestAudioFocus is granted, and cleared when callState abandons focus after
     * the last call, so focus is requested at most once per run of calls.
     */
    private var audioFocused: Boolean = false
    /**
     * Once disableRinging() sets this, nothing in this class clears it, so startRinging returns
     * early from then on.
     */
    private var disableRinging: Boolean = false
    /**
     * True from startRinging until stopRinging; callState only stops ringing for ringingCall while
     * this is set.
     */
    private var isRinging: Boolean = false
    private var isUsingBluetoothAudioRoute: Boolean = false
    private var isBluetoothScoConnected: Boolean = false
    private var mBluetoothStarted: Boolean = false
    private val linphonePreferences: LinphonePreferences
    /**
     * The call that rings, recorded only when it is the sole call; a later state change of that
     * same call stops the ringing.
     */
    private var ringingCall: LinphoneCall? = null
    /**
     * Fires stopRinging 30 seconds after ringing starts; stopRinging cancels and clears it.
     */
    private var ringingTimer: Timer? = null
    /**
     * Last reachability pushed to the core. It starts false, so updateNetworkReachability only
     * calls the core when the value flips: the first connected network sets it true, while a first
     * disconnected check does nothing.
     */
    private var isNetworkReachable: Boolean = false
    private var timer: Timer? = null
    /**
     * Single slot: addConnectivityChangedListener replaces the previous listener.
     */
    private var connectivityListener: ConnectivityChangedListener? = null
    /**
     * Holds the core's maxCalls while a GSM call blocks SIP calls; 0 means not blocked. Example: a
     * maxCalls of 3 is saved as 3 and the core is set to 0, then allowSIPCalls restores 3 and
     * resets this to 0.
     */
    private var savedMaxCallWhileGsmIncall: Int = 0
    /**
     * Wait 0 ms, vibrate 1000 ms, pause 1000 ms. startRinging repeats from index 1, so the device
     * buzzes one second on and one second off until stopRinging cancels it.
     */
    private val VIBRATE_PATTERN = longArrayOf(0, 1000, 1000)

    /**
     * Latest text from displayStatus; readable from outside but written only there.
     */
    var lastLcStatusMessage: String? = null
        private set
    /**
     * The JvmName keeps the property getter from clashing with the explicit getLinphoneCore()
     * below, since both would otherwise compile to getLinphoneCore on the JVM. Null before
     * initLiblinphone succeeds and after doDestroy.
     */
    @get:JvmName("linphoneCore")
    var linphoneCore: LinphoneCore? = null

    fun getLinphoneCore(): LinphoneCore? = linphoneCore
    /**
     * Stays null when 5060 is free, or when no port in 5062..5099 could be bound; initLiblinphone
     * passes it to usePort only when it is set.
     */
    var port: Int? = null

    interface AddressType {
        fun setText(s: CharSequence)
        fun getText(): CharSequence
        fun setDisplayedName(s: String)
        fun getDisplayedName(): String
    }

    /**
     * Receives the result of startEcCalibration: ecCalibrationStatus casts the core's data
     * argument back to this type and forwards the status and delay.
     */
    interface EcCalibrationListener {
        fun onEcCalibrationStatus(status: EcCalibratorStatus, delayMs: Int)
    }

    interface NewOutgoingCallUiListener {
        fun onWrongDestinationAddress()
        fun onCannotGetCallParameters()
        fun onAlreadyInCall()
    }

    /**
     * Private, so instances come only from createAndStart. Resets the shared exited flag to false,
     * which lets a manager built after destroy run its timer task again. System services are
     * looked up once here and kept for the life of the instance.
     */
    private constructor(c: Context, listener: LinphoneServiceListener) {
        context = c
        filesPath = context.filesDir?.absolutePath ?: ""
        linphoneConfigFile = "$filesPath/.linphonerc"
        exited = false
        mListenerDispatcher = ListenerDispatcher(listener)
        linphonePreferences = LinphonePreferences.getInstance(context)
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        mVibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        resources = context.resources
    }

    /**
     * Switches the device audio mode to in-call; endCallSoundMode, reached from callState after
     * the last call, sets it back to normal.
     */
    internal fun startCallSoundMode() {
        audioManager.mode = AudioManager.MODE_IN_CALL
    }

    internal fun endCallSoundMode() {
        audioManager.mode = AudioManager.MODE_NORMAL
    }

    /**
     * Synchronized with stopRinging on this instance because the 30-second timer calls stopRinging
     * from its own thread. Vibration and sound are decided separately: vibration needs ringer mode
     * normal or vibrate, while the tone needs a ring volume above 0. Example: ringer mode vibrate
     * with ring volume 0 vibrates without sound. Any exception is logged, and isRinging is still
     * set with the timer armed.
     */
    @Synchronized internal fun startRinging() {
        // Returning here also skips isRinging and the stop timer, so nothing has to be undone
        // later.
        if (disableRinging) {
            return
        }
        // On devices that Hacks flags, the mode is set to ringtone while ringing and reset to
        // normal in stopRinging.
        if (Hacks.needGalaxySAudioHack()) {
            audioManager.mode = AudioManager.MODE_RINGTONE
        }
        try {
            Log.d("RING VOLUME:" + audioManager.getStreamVolume(AudioManager.STREAM_RING))
            if ((audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL || audioManager.ringerMode == AudioManager.RINGER_MODE_VIBRATE) && mVibrator != null) {
                mVibrator.vibrate(VIBRATE_PATTERN, 1)
                Log.d("VIBRATING")
            }
            if (audioManager.getStreamVolume(AudioManager.STREAM_RING) > 0) {
                // A repeated start while the player exists only logs, so one player loops at a
                // time.
                if (mRingerPlayer == null) {
                    Log.d("RINGING")
                    // Focus is requested before playback; requestAudioFocus does nothing when
                    // focus is already held.
                    requestAudioFocus()
                    mRingerPlayer = MediaPlayer()
                    mRingerPlayer!!.setAudioStreamType(AudioManager.STREAM_RING)
                    // Reads the ringtone preference, passing the system default ringtone URI
                    // string as the default argument.
                    val ringtone = LinphonePreferences.getInstance(context).getRingtone(Settings.System.DEFAULT_RINGTONE_URI.toString())
                    try {
                        if (ringtone.startsWith("content://")) {
                            mRingerPlayer!!.setDataSource(context, Uri.parse(ringtone))
                        } else {
                            // File-path ringtones are passed by file descriptor. The stream is
                            // closed right after setDataSource, also when it fails.
                            FileInputStream(ringtone).use { mRingerPlayer!!.setDataSource(it.fd) }
                        }
                    } catch (e: IOException) {
                        Log.e(e, "Cannot set ringtone")
                    }
                    // prepare is synchronous, so start begins playback as soon as the source is
                    // loaded; looping keeps the tone going until stopRinging.
                    mRingerPlayer!!.prepare()
                    mRingerPlayer!!.isLooping = true
                    mRingerPlayer!!.start()
                } else {
                    Log.w("already ringing")
                }
            }
        } catch (e: Exception) {
            Log.e(e, "cannot handle incoming call")
        }
        isRinging = true
        // The timer stops ringing after 30000 ms even if no call state change has stopped it
        // first.
        ringingTimer = Timer()
        ringingTimer!!.schedule(object : TimerTask() {
            override fun run() {
                this@LinphoneManager.stopRinging()
            }
        }, 30000)
    }

    /**
     * Can be called when nothing is ringing: each part checks its own state first, so it also
     * serves as a general reset of ringing.
     */
    @Synchronized internal fun stopRinging() {
        if (mRingerPlayer != null) {
            // stop then release frees the player; clearing the field lets the next startRinging
            // build a fresh one.
            mRingerPlayer!!.stop()
            mRingerPlayer!!.release()
            mRingerPlayer = null
        }
        if (mVibrator != null) {
            mVibrator.cancel()
        }
        if (Hacks.needGalaxySAudioHack()) {
            audioManager.mode = AudioManager.MODE_NORMAL
        }
        isRinging = false
        // cancel ends the timer thread and purge drops its pending task; when the timer itself
        // runs this method, it cancels its own timer.
        if (ringingTimer != null) {
            ringingTimer!!.cancel()
            ringingTimer!!.purge()
            ringingTimer = null
        }
    }

    internal fun disableRinging() {
        disableRinging = true
    }

    /**
     * Does nothing without a core or when no call is in progress. switchingCalls true ends only
     * the current call and leaves the others; false ends every call. Failures are logged and not
     * rethrown.
     */
    internal fun terminateCall(switchingCalls: Boolean) {
        if (linphoneCore != null && linphoneCore!!.isIncall) {
            try {
                if (switchingCalls) {
                    linphoneCore!!.terminateCall(linphoneCore!!.currentCall)
                } else {
                    linphoneCore!!.terminateAllCalls()
                }
            } catch (e: Exception) {
                android.util.Log.e("LinphoneManager", "Can not perform terminateCall successfully")
            }

        }
    }

    /**
     * Accepts the core's current call only if an incoming invite is pending and returns whether it
     * did. It requires a core and lets a LinphoneCoreException reach the caller.
     */
    @Throws(LinphoneCoreException::class)
    internal fun acceptCallIfIncomingPending(): Boolean {
        if (linphoneCore!!.isInComingInvitePending) {
            linphoneCore!!.acceptCall(linphoneCore!!.currentCall)
            return true
        }
        return false
    }

    /**
     * Unlike acceptCallIfIncomingPending, core errors are logged and turned into a false result.
     */
    internal fun acceptCall(call: LinphoneCall): Boolean {
        try {
            linphoneCore!!.acceptCall(call)
            return true
        } catch (e: LinphoneCoreException) {
            Log.i(e, "Accept call failed")
            return false
        }

    }

    /**
     * Same contract as acceptCall, with explicit call parameters.
     */
    internal fun acceptCallWithParams(call: LinphoneCall, params: LinphoneCallParams): Boolean {
        try {
            linphoneCore!!.acceptCallWithParams(call, params)
            return true
        } catch (e: LinphoneCoreException) {
            Log.i(e, "Accept call failed")
            return false
        }

    }

    /**
     * send true turns the current call's camera off and send false turns it back on; nothing
     * happens outside a call.
     */
    internal fun sendStaticImage(send: Boolean) {
        if (linphoneCore!!.isIncall) {
            val call = linphoneCore!!.currentCall
            enableCamera(call, !send)
        }
    }

    /**
     * Both routing methods go through routeAudioToSpeakerHelper, which also drops any Bluetooth
     * route.
     */
    internal fun routeAudioToSpeaker() {
        routeAudioToSpeakerHelper(true)
    }

    internal fun routeAudioToReceiver() {
        routeAudioToSpeakerHelper(false)
    }

    /**
     * On Android M and later, six streams are muted with ADJUST_MUTE; older releases use
     * setStreamMute on only three streams (voice call, music, system).
     */
    internal fun setMute(mute: Boolean) {
        Log.d("VOLUME PREFERENCES", "Set mute $mute")
        // Muting also turns the speakerphone off; unmuting leaves the audio route as it is.
        if (mute) audioManager.isSpeakerphoneOn = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mute) {
                setMuteAudio()
            } else {
                setUnmuteAudio()
            }
        } else {
            audioManager.setStreamMute(LINPHONE_VOLUME_STREAM, mute)
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute)
            audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, mute)
        }
    }

    /**
     * Flags are 0, so no volume UI appears; setUnmuteAudio undoes the same six streams.
     */
    private fun setMuteAudio() {
        audioManager.adjustStreamVolume(LINPHONE_VOLUME_STREAM, AudioManager.ADJUST_MUTE, 0)
        audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0)
        audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_MUTE, 0)
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0)
        audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0)
        audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0)
    }

    private fun setUnmuteAudio() {
        audioManager.adjustStreamVolume(LINPHONE_VOLUME_STREAM, AudioManager.ADJUST_UNMUTE, 0)
        audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0)
        audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_UNMUTE, 0)
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0)
        audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0)
        audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0)
    }

    /**
     * Runs once from createAndStart. Port 5060 is probed first, and 5062..5099 is searched only
     * when 5060 cannot be bound. Every exception is logged, so createAndStart still returns a
     * manager whose linphoneCore may be null.
     */
    @Synchronized private fun startLibLinphone(c: Context) {
        try {
            // Debug logging here depends only on the resource flag; initLiblinphone sets it again
            // with the user's debug preference added.
            LinphoneCoreFactory.instance()
                    .setDebugMode(!resources.getBoolean(R.bool.disable_every_log),
                            getString(R.string.linphone_manager_debug))

            if (!portAvailable(5060)) {
                port = findAvailablePort()
            }

            initLiblinphone(c)

            // Runs after the core exists because it writes reachability into the core.
            updateNetworkReachability()

            resetCameraFromPreferences()
        } catch (e: Exception) {
            Log.e(e, "Cannot start linphone")
        }

    }

    /**
     * Creates the core with this manager as its listener and the companion's config paths, so
     * initiate must have filled those paths first. It then sets the user agent, ZRTP cache, root
     * certificates, CPU count, camera, port and tunnel, and starts the iterate timer only in the
     * foreground. Core creation errors propagate as LinphoneCoreException.
     */
    @Throws(LinphoneCoreException::class)
    @Synchronized internal fun initLiblinphone(c: Context) {
        LinphoneCoreFactory.instance()
                .setDebugMode(!resources.getBoolean(R.bool.disable_every_log) && linphonePreferences.isDebugEnabled,
                        getString(R.string.linphone_manager_debug))

        // Both config paths are companion fields set by initiate, and they are null if initiate
        // has not run.
        linphoneCore = LinphoneCoreFactory.instance().createLinphoneCore(this, mLinphoneConfigFile, mLinphoneFactoryConfigFile, null, c)
        val sharedPreferencesManager = SharedPreferencesManager(c)
        sharedPreferencesManager.populateAdvancedData()
        linphoneCore!!.setContext(c)

        try {
            // versionName may be null, in which case the versionCode is used as the version
            // string; for example, code 42 gives "42".
            var versionName = c.packageManager.getPackageInfo(c.packageName, 0).versionName
            if (versionName == null) {
                versionName = c.packageManager.getPackageInfo(c.packageName, 0).versionCode.toString()
            }
            linphoneCore!!.setUserAgent("LinphoneAndroid", versionName)
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(e, "cannot get version name")
        }

        linphoneCore!!.setZrtpSecretsCache("$filesPath/zrtp_secrets")

        // No ring file is handed to the core; the local ringtone is played by startRinging's
        // MediaPlayer.
        linphoneCore!!.setRing(null)
        linphoneCore!!.setRootCA(mLinphoneRootCaFile)

        val availableCores = Runtime.getRuntime().availableProcessors()
        Log.w("MediaStreamer : " + availableCores + " cores detected and configured")
        linphoneCore!!.setCpuCount(availableCores)

        // The last camera whose facing matches the front-camera preference wins, and camera 0 is
        // used if none matches. Example: camera 0 (back) and camera 1 (front) with the front
        // camera preferred give 1.
        var camId = 0
        val cameras = AndroidCameraConfiguration.retrieveCameras()
        for (cam in cameras) {
            if (cam.frontFacing == linphonePreferences.useFrontCam()) {
                camId = cam.id
            }
        }

        if (linphoneCore != null) {
            linphoneCore!!.videoDevice = camId
        }

        // The port is passed on only when startLibLinphone found a replacement for a busy 5060.
        port?.let { linphonePreferences.usePort(it) }
        initTunnelFromConf()
        // In the background the timer is not started; enterForeground starts it later.
        val bravotoApp = c.applicationContext as BravotoApp
        if (!bravotoApp.isBackground()) {
            initTimer()
        }
    }

    /**
     * Binds both a TCP server socket and a UDP socket on the port and returns true only if both
     * bind. If either fails, for example because UDP 5060 is already in use, it returns false.
     * Both sockets are closed in finally, so the probe leaves the port free for the core.
     */
    private fun portAvailable(port: Int): Boolean {
        var ss: ServerSocket? = null
        var ds: DatagramSocket? = null
        try {
            ss = ServerSocket(port)
            ss.reuseAddress = true
            ds = DatagramSocket(port)
            ds.reuseAddress = true
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        } finally {
            ds?.close()
            ss?.let {
                try {
                    it.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Returns the first port in 5062..5099 that passes portAvailable, or null when all 38 are
     * taken.
     */
    private fun findAvailablePort(): Int? {
        for (i in 5062..5099) {
            if (portAvailable(i)) {
                return i
            }
        }
        return null
    }

    /**
     * destroyTimer runs first, so at most one scheduler is active; the daemon timer does not keep
     * the process alive. The task first runs after TIMER_DELAY (10 ms) and then every TIMER_PERIOD
     * (50 ms), and it skips iterate once exited is set or the core is gone.
     */
    private fun initTimer() {
        destroyTimer()
        val lTask = object : TimerTask() {
            override fun run() {
                if (exited || linphoneCore == null) {
                    return
                }
                linphoneCore!!.iterate()
            }
        }

        timer = Timer("Linphone scheduler", true)

        timer!!.scheduleAtFixedRate(lTask, TIMER_DELAY.toLong(), TIMER_PERIOD.toLong())
    }

    /**
     * Cancels the timer but leaves the field set. A cancelled java.util.Timer cannot be
     * rescheduled, so initTimer always builds a new one.
     */
    private fun destroyTimer() {
        if (timer != null) {
            timer!!.purge()
            timer!!.cancel()
        }
    }

    private fun getString(key: Int): String = resources.getString(key)

    /**
     * Setting maxCalls to 0 blocks new SIP calls while a GSM call is busy. A non-zero saved value
     * means the block is already in place, so a second call does not overwrite the saved limit
     * with 0.
     */
    @Synchronized private fun preventSIPCalls() {
        if (savedMaxCallWhileGsmIncall != 0) {
            Log.w("SIP calls are already blocked due to GSM call running")
            return
        }
        savedMaxCallWhileGsmIncall = linphoneCore!!.maxCalls
        linphoneCore!!.maxCalls = 0
    }

    /**
     * Restores the saved limit only when a block is recorded; a saved value of 0 only logs.
     */
    @Synchronized private fun allowSIPCalls() {
        if (savedMaxCallWhileGsmIncall == 0) {
            Log.w("SIP calls are already allowed as no GSM call knowned to be running")
            return
        }
        linphoneCore!!.maxCalls = savedMaxCallWhileGsmIncall
        savedMaxCallWhileGsmIncall = 0
    }

    /**
     * Same rule as in initLiblinphone: among the cameras matching the facing preference, the last
     * one listed is used, otherwise 0.
     */
    private fun resetCameraFromPreferences() {
        val useFrontCam = linphonePreferences.useFrontCam()
        val cameras = AndroidCameraConfiguration.retrieveCameras()
        val frontCams = ArrayList<AndroidCamera>()
        var camId = 0
        for (androidCamera in cameras) {
            if (androidCamera.frontFacing == useFrontCam) {
                frontCams.add(androidCamera)
            }
        }

        for (androidCamera in frontCams) {
            camId = androidCamera.id
        }

        if (linphoneCore != null) {
            linphoneCore!!.videoDevice = camId
        }
    }

    /**
     * Returns the new camera state, or false outside a call. It requires a core and a current
     * call.
     */
    internal fun toggleEnableCamera(): Boolean {
        if (linphoneCore!!.isIncall) {
            val enabled = !linphoneCore!!.currentCall!!.cameraEnabled()
            enableCamera(linphoneCore!!.currentCall, enabled)
            return enabled
        }
        return false
    }

    /**
     * Setting video device -1 releases the camera before the core is destroyed. A RuntimeException
     * is logged through its cause's message. In finally, the core and the companion instance are
     * cleared in every case, so getInstance returns null afterwards.
     */
    private fun doDestroy() {
        try {
            destroyTimer()
            linphoneCore!!.videoDevice = -1
            linphoneCore!!.destroy()
        } catch (e: RuntimeException) {
            Log.e(e.cause?.message)
        } finally {
            linphoneCore = null
            instance = null
        }
    }

    /**
     * Choosing speaker or earpiece always leaves Bluetooth: SCO is stopped if this manager started
     * it. The speaker change is skipped when no core exists, yet audio listeners are still told
     * SPEAKER or EARPIECE.
     */
    private fun routeAudioToSpeakerHelper(speakerOn: Boolean) {
        isUsingBluetoothAudioRoute = false
        if (mBluetoothStarted) {
            audioManager.stopBluetoothSco()
            audioManager.isBluetoothScoOn = false
            mBluetoothStarted = false
        }

        linphoneCore?.enableSpeaker(speakerOn)
        for (l in getSimpleListeners(LinphoneOnAudioChangedListener::class.java)) {
            l.onAudioStateChanged(if (speakerOn) LinphoneOnAudioChangedListener.AudioState.SPEAKER else LinphoneOnAudioChangedListener.AudioState.EARPIECE)
        }
    }

    internal fun setOnDTMFReceivedListener(listener: LinphoneOnDTMFReceivedListener) {
        dtmfReceivedListener = listener
    }

    /**
     * Only records the SCO connection; no audio route is changed here.
     */
    internal fun scoConnected() {
        Log.i("Bluetooth sco connected!")
        isBluetoothScoConnected = true
    }

    /**
     * Clears both Bluetooth flags and turns SCO off in the AudioManager.
     */
    internal fun scoDisconnected() {
        Log.w("Bluetooth sco disconnected!")
        isUsingBluetoothAudioRoute = false
        isBluetoothScoConnected = false
        audioManager.stopBluetoothSco()
        audioManager.isBluetoothScoOn = false
    }

    /**
     * Exact, case-sensitive match of the MIME string against the core's video codecs; for example,
     * "VP8" does not match "vp8". It requires a core.
     */
    internal fun detectVideoCodec(mime: String): Boolean {
        for (codec in linphoneCore!!.videoCodecs) {
            if (mime == codec.mime) {
                return true
            }
        }
        return false
    }

    /**
     * Same exact match against the core's audio codecs; it requires a core.
     */
    internal fun detectAudioCodec(mime: String): Boolean {
        for (codec in linphoneCore!!.audioCodecs) {
            if (mime == codec.mime) {
                return true
            }
        }
        return false
    }

    internal fun addConnectivityChangedListener(l: ConnectivityChangedListener) {
        connectivityListener = l
    }

    /**
     * Reads the active network before updating reachability and the tunnel, then hands that
     * network and the manager to the single listener, if one is set.
     */
    internal fun connectivityChanged(cm: ConnectivityManager, noConnectivity: Boolean) {
        val activeNetwork = cm.activeNetworkInfo
        updateNetworkReachability()
        if (connectivityListener != null) {
            connectivityListener!!.onConnectivityChanged(context, activeNetwork, cm)
        }
    }

    /**
     * Requests transient focus on the voice-call stream with no change listener. A denied request
     * leaves audioFocused false, so the next caller tries again.
     */
    private fun requestAudioFocus() {
        if (!audioFocused) {
            val res = audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            Log.d("Audio focus requested: " + if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) "Granted" else "Denied")
            if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocused = true
            }
        }
    }

    /**
     * Only the sign matters: a negative value lowers the volume one step, and zero or a positive
     * value raises it one step. For example, adjustVolume(0) raises it.
     */
    internal fun adjustVolume(i: Int) {
        audioManager.adjustStreamVolume(LINPHONE_VOLUME_STREAM, if (i < 0) AudioManager.ADJUST_LOWER else AudioManager.ADJUST_RAISE, 0)
    }

    /**
     * Voice-call volume is set to maximum around the start call and then put back. The listener is
     * handed to the core cast to LinphoneCoreListener, so it must also implement that interface or
     * a ClassCastException is thrown.
     */
    @Throws(LinphoneCoreException::class)
    internal fun startEcCalibration(l: EcCalibrationListener) {
        val stream = AudioManager.STREAM_VOICE_CALL
        val oldVolume = audioManager.getStreamVolume(stream)
        val maxVolume = audioManager.getStreamMaxVolume(stream)
        audioManager.setStreamVolume(stream, maxVolume, 0)
        linphoneCore!!.startEchoCalibration(l as LinphoneCoreListener)
        audioManager.setStreamVolume(stream, oldVolume, 0)
    }

    override fun authInfoRequested(lc: LinphoneCore?, realm: String?, username: String?, Domain: String?) {

    }

    internal fun authInfoRequested(linphoneCore: LinphoneCore, s: String, s1: String) {

    }

    override fun authenticationRequested(lc: LinphoneCore?, authInfo: LinphoneAuthInfo?, method: LinphoneCore.AuthMethod?) {

    }

    override fun callStatsUpdated(linphoneCore: LinphoneCore, linphoneCall: LinphoneCall, linphoneCallStats: LinphoneCallStats) {

    }

    override fun configuringStatus(lc: LinphoneCore?, state: RemoteProvisioningState?, message: String?) {

    }

    override fun displayMessage(linphoneCore: LinphoneCore, s: String) {

    }

    override fun displayWarning(linphoneCore: LinphoneCore, s: String) {

    }

    override fun fileTransferProgressIndication(lc: LinphoneCore?, message: LinphoneChatMessage?, content: LinphoneContent?, progress: Int) {

    }

    override fun fileTransferRecv(lc: LinphoneCore?, message: LinphoneChatMessage?, content: LinphoneContent?, buffer: ByteArray?, size: Int) {

    }

    /**
     * Returns -1 for every send request.
     */
    override fun fileTransferSend(lc: LinphoneCore?, message: LinphoneChatMessage?, content: LinphoneContent?, buffer: ByteBuffer?, size: Int): Int {
        return -1
    }

    override fun friendListCreated(lc: LinphoneCore?, list: LinphoneFriendList?) {

    }

    override fun friendListRemoved(lc: LinphoneCore?, list: LinphoneFriendList?) {

    }

    override fun isComposingReceived(lc: LinphoneCore?, cr: LinphoneChatRoom?) {

    }

    override fun messageReceived(linphoneCore: LinphoneCore, linphoneChatRoom: LinphoneChatRoom, linphoneChatMessage: LinphoneChatMessage) {

    }

    override fun messageReceivedUnableToDecrypted(lc: LinphoneCore?, cr: LinphoneChatRoom?, message: LinphoneChatMessage?) {

    }

    override fun networkReachableChanged(lc: LinphoneCore?, enable: Boolean) {

    }

    override fun newSubscriptionRequest(linphoneCore: LinphoneCore, linphoneFriend: LinphoneFriend, s: String) {

    }

    override fun notifyPresenceReceived(linphoneCore: LinphoneCore, linphoneFriend: LinphoneFriend) {

    }

    override fun notifyReceived(linphoneCore: LinphoneCore, linphoneCall: LinphoneCall, linphoneAddress: LinphoneAddress, bytes: ByteArray) {
    }

    override fun publishStateChanged(linphoneCore: LinphoneCore, linphoneEvent: LinphoneEvent, publishState: PublishState) {}

    override fun registrationState(linphoneCore: LinphoneCore, linphoneProxyConfig: LinphoneProxyConfig, registrationState: RegistrationState, s: String) {}

    override fun show(linphoneCore: LinphoneCore) {}

    internal fun textReceived(linphoneCore: LinphoneCore, linphoneChatRoom: LinphoneChatRoom, linphoneAddress: LinphoneAddress, s: String) {}

    override fun transferState(linphoneCore: LinphoneCore, linphoneCall: LinphoneCall, state: State) {}

    override fun uploadProgressIndication(lc: LinphoneCore?, offset: Int, total: Int) {

    }

    override fun uploadStateChanged(lc: LinphoneCore?, state: LinphoneCore.LogCollectionUploadState?, info: String?) {

    }

    /**
     * Forwards only to the service listener; simple listeners do not receive global states.
     */
    override fun globalState(linphoneCore: LinphoneCore, state: GlobalState, message: String) {
        Log.i("new state [", state, "]")
        mListenerDispatcher.onGlobalStateChanged(state, message)
    }

    /**
     * Handles the device side effects of each call state first, then forwards every state except
     * CallReleased to the dispatcher.
     */
    override fun callState(lc: LinphoneCore, call: LinphoneCall, state: LinphoneCall.State, message: String) {
        Log.i("new state [", state, "]")
        // An incoming call that is not the current call and replaces another call is dropped here,
        // with no side effects and no listener notification.
        if (State.IncomingReceived == state && call != lc.currentCall && call.replacedCall != null) {
            return
        }

        // When the auto_answer_calls resource is set, incoming calls are accepted at once and
        // ringingCall is not recorded.
        if (State.IncomingReceived == state && resources.getBoolean(R.bool.auto_answer_calls)) {
            try {
                linphoneCore!!.acceptCall(call)
            } catch (e: LinphoneCoreException) {
                Log.e(e.cause?.message)
            }
        } else if (State.IncomingReceived == state ||
                        State.CallIncomingEarlyMedia == state && resources.getBoolean(
                                        R.bool.allow_ringing_while_early_media)) {
            // ringingCall is recorded only for the first call; an incoming second call leaves it
            // unchanged.
            if (linphoneCore!!.callsNb == 1) {
                ringingCall = call
            }
        } else if (call == ringingCall && isRinging) {
            // Any other state of the recorded ringing call, such as Connected or CallEnd, stops
            // ringing while it is on.
            stopRinging()
        }

        // Focus is requested on connect only for the sole call; later calls rely on the focus
        // taken for the first.
        if (State.Connected == state) {
            if (linphoneCore!!.callsNb == 1) {
                requestAudioFocus()
            }
            // adjustVolume(0) raises the voice stream one step on devices that Hacks flags for
            // soft volume.
            if (Hacks.needSoftvolume()) {
                adjustVolume(0)
            }
        }

        // Runs only after the last call ends or fails. Focus is released and the call sound mode
        // ended only if focus was held; the mode is then forced to normal again whenever no GSM
        // call is active.
        if (state == State.CallEnd || state == State.Error) {
            if (linphoneCore!!.callsNb == 0) {
                if (audioFocused) {
                    val res = audioManager.abandonAudioFocus(null)
                    Log.d("Audio focus released a bit later: " + if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) "Granted" else "Denied")
                    audioFocused = false
                    endCallSoundMode()
                }
                // Checking the telephony state keeps the audio mode of a running GSM call in
                // place.
                val telMgr = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                if (telMgr.callState == TelephonyManager.CALL_STATE_IDLE) {
                    audioManager.mode = AudioManager.MODE_NORMAL
                    Log.d("---AudioManager: back to MODE_NORMAL")
                }
            }
        }

        // The CPU wake lock is released only after the last call ends, not on Error.
        if (state == State.CallEnd && linphoneCore!!.callsNb == 0) {
            if (incallWakeLock != null) {
                if (incallWakeLock!!.isHeld) {
                    incallWakeLock!!.release()
                    Log.i("Last call ended: releasing incall (CPU only) wake lock")
                } else {
                    Log.i("Last call ended: no incall (CPU only) wake lock were held")
                }
            } else {
                Log.i("Last call ended: no incall (CPU only) wake lock were held")
            }
        }

        // The wake lock is created once and acquired with a 90000 ms timeout, so it lapses after
        // 90 seconds even if the call never ends.
        if (state == State.StreamsRunning) {
            if (incallWakeLock == null) {
                incallWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "incall")
            }
            if (!incallWakeLock!!.isHeld) {
                Log.i("New call active : acquiring incall (CPU only) wake lock")
                incallWakeLock!!.acquire(90000)
            } else {
                Log.i("New call active while incall (CPU only) wake lock already active")
            }
        }

        // CallReleased is handled above but is not passed to listeners.
        if (State.CallReleased == state) {
            return
        }

        mListenerDispatcher.onCallStateChanged(call, state, message)
    }

    override fun callEncryptionChanged(lc: LinphoneCore, call: LinphoneCall, encrypted: Boolean, authenticationToken: String) {

        mListenerDispatcher.onCallEncryptionChanged(call, encrypted, authenticationToken)
    }

    /**
     * Copying the field to a local val reads it once, so a concurrent replacement cannot change
     * the listener between the null check and the call.
     */
    override fun dtmfReceived(linphoneCore: LinphoneCore, call: LinphoneCall, dtmf: Int) {
        Log.d("DTMF received: $dtmf")
        val l = dtmfReceivedListener
        l?.onDTMFReceived(call, dtmf)
    }

    /**
     * data must be an EcCalibrationListener, as startEcCalibration passes; any other type throws
     * ClassCastException here.
     */
    override fun ecCalibrationStatus(linphoneCore: LinphoneCore, status: EcCalibratorStatus, delayMs: Int, data: Any) {
        val l = data as EcCalibrationListener
        l.onEcCalibrationStatus(status, delayMs)
    }

    internal fun byeReceived(lc: LinphoneCore, from: String) {

    }

    override fun infoReceived(linphoneCore: LinphoneCore, call: LinphoneCall, info: LinphoneInfoMessage) {
        Log.d("Info message received from " + call.remoteAddress.asString())
        val c = info.content
        if (c != null) {
            Log.d("Info received with body with mime type " + c.type + "/" + c.subtype + " and data [" + c.dataAsString + "]")
        }
    }

    override fun subscriptionStateChanged(linphoneCore: LinphoneCore, ev: LinphoneEvent, state: SubscriptionState) {
        Log.d("Subscription state changed to " + state + " event name is " + ev.eventName)
    }

    override fun notifyReceived(linphoneCore: LinphoneCore, eventName: LinphoneEvent, message: String, content: LinphoneContent?) {
        Log.d("Notify received for event " + eventName)
        if (content != null) {
            Log.d("with content " + content.type + "/" + content.subtype + " data:" + content.dataAsString)
        }
    }

    /**
     * Stores the message before forwarding, so lastLcStatusMessage already holds it when the
     * service listener runs.
     */
    override fun displayStatus(linphoneCore: LinphoneCore, message: String) {
        Log.i(message)
        lastLcStatusMessage = message
        mListenerDispatcher.onDisplayStatus(message)
    }

    /**
     * Marks the app unlinked, stops a connected VPN, clears link data through removeLinkData and
     * stops LinphoneService if it is ready. The companion unlinkDevice(context) does the same
     * steps except setting isUnlinked.
     */
    fun unlinkDevice(){
        BravotoApp.instance.isUnlinked = true

        val app = context.applicationContext as BravotoApp

        if (app.vpnStatus == VpnStateService.State.CONNECTED) {
            VPNManager.getInstance(app).stopConnection()
        }

        removeLinkData()

        if (LinphoneService.isReady()) {
            context.stopService(Intent(Intent.ACTION_MAIN).setClass(context, LinphoneService::class.java))
        }
    }

    /**
     * Stops LinphoneService without checking isReady, unlike unlinkDevice.
     */
    internal fun destroyLinphoneCore(){
        context.stopService(Intent(Intent.ACTION_MAIN).setClass(context, LinphoneService::class.java))
    }

    /**
     * Every element passed isInstance before the cast, so the unchecked cast holds. The result is
     * a new list, so listeners may add or remove themselves while it is iterated.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> getSimpleListeners(clazz: Class<T>): List<T> {
        return LinphoneManager.simpleListeners
                .filter { clazz.isInstance(it) }
                .map { it as T }
    }

    /**
     * A null call is ignored.
     */
    internal fun enableCamera(call: LinphoneCall?, enable: Boolean) {
        if (call != null) {
            call.enableCamera(enable)
        }
    }

    /**
     * Requires a core. Servers are cleared before the configured one is added, so repeated calls
     * do not pile up entries. With no host configured, the tunnel is left without servers and
     * manageTunnelServer is not run.
     */
    fun initTunnelFromConf() {
        // nothing to configure when the core has no tunnel support
        if (!linphoneCore!!.isTunnelAvailable) {
            return
        }

        val ni = connectivityManager.activeNetworkInfo
        linphoneCore!!.tunnelCleanServers()
        val tunnelHost = linphonePreferences.getTunnelHost()
        if (tunnelHost != null) {
            linphoneCore!!.tunnelAddServerAndMirror(tunnelHost, linphonePreferences.getTunnelPort(), UDP_MIRROR_PORT, ROUNDTRIP_DELAY)
            manageTunnelServer(ni)
        }
    }

    /**
     * When no tunnel is needed it is disabled; in auto mode the core is then also asked to detect
     * whether a tunnel is needed.
     */
    private fun manageTunnelServer(info: NetworkInfo?) {
        if (linphoneCore == null) {
            return
        }
        if (!linphoneCore!!.isTunnelAvailable) {
            return
        }
        Log.i("Managing tunnel")
        if (isTunnelNeeded(info)) {
            Log.i("Tunnel need to be activated")
            linphoneCore!!.tunnelEnable(true)
        } else {
            Log.i("Tunnel should not be used")
            val mode = linphonePreferences.getTunnelMode()
            linphoneCore!!.tunnelEnable(false)

            if (getString(R.string.tunnel_mode_entry_value_auto) == mode) {
                linphoneCore!!.tunnelAutoDetect()
            }
        }
    }

    /**
     * Example: mode always on any network gives true; 3G-only on a mobile network gives true;
     * 3G-only on wifi gives false; no active network gives false even for always.
     */
    private fun isTunnelNeeded(info: NetworkInfo?): Boolean {
        if (info == null) {
            Log.i("No connectivity: tunnel should be disabled")
            return false
        }

        val mode = linphonePreferences.getTunnelMode()
        if (getString(R.string.tunnel_mode_entry_value_always) == mode) {
            return true
        }

        if (info.type != ConnectivityManager.TYPE_WIFI && getString(R.string.tunnel_mode_entry_value_3G_only) == mode) {
            Log.i("need tunnel: 'no wifi' connection")
            return true
        }

        return false
    }

    /**
     * Uses a fresh ConnectivityManager lookup. States other than DISCONNECTED and CONNECTED, such
     * as CONNECTING, change nothing. The tunnel is managed for every connected network before the
     * wifi-only rule decides reachability.
     */
    private fun updateNetworkReachability() {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        if (info == null || info.state == NetworkInfo.State.DISCONNECTED) {
            Log.i("No connectivity: setting network unreachable")
            if (isNetworkReachable) {
                isNetworkReachable = false
                linphoneCore!!.isNetworkReachable = isNetworkReachable
            }
        } else if (NetworkInfo.State.CONNECTED == info.state) {
            manageTunnelServer(info)

            val mgr = LinphonePreferences.getInstance(context)
            val isWifiOnlyEnabled = mgr.isWifiOnlyEnabled
            // For example, a "MOBILE" network with wifi-only on marks the network unreachable;
            // "WIFI", or any network with wifi-only off, marks it reachable.
            if (info.typeName != "WIFI" && isWifiOnlyEnabled) {
                if (isNetworkReachable) {
                    isNetworkReachable = false
                    linphoneCore!!.isNetworkReachable = isNetworkReachable
                    Log.i(info.typeName, " connected: wifi only activated, setting network unreachable (network = " + info.typeName + ")")
                }
            } else {
                if (!isNetworkReachable) {
                    isNetworkReachable = true
                    linphoneCore!!.isNetworkReachable = isNetworkReachable
                    Log.i(info.typeName, " connected: setting network reachable (network = " + info.typeName + ")")
                }
            }
        }
    }

    /**
     * Adds app-level behaviour before notifying. The service listener may be null, and simple
     * listeners come from the companion list filtered by type.
     */
    private inner class ListenerDispatcher(private val serviceListener: LinphoneServiceListener?) : LinphoneSimpleListener.LinphoneServiceListener {

        override fun onGlobalStateChanged(state: GlobalState, message: String) {
            serviceListener?.onGlobalStateChanged(state, message)
        }

        /**
         * Every state turns on automatic acceptance of video requests. On OutgoingInit and
         * IncomingReceived the camera is on only outside a conference, that is, when the
         * conference size is 0. After the last call ends with no GSM call, audio goes back to the
         * earpiece. Simple listeners are notified before the service listener.
         */
        override fun onCallStateChanged(call: LinphoneCall, state: State, message: String) {
            LinphonePreferences.getInstance(this@LinphoneManager.context.applicationContext)
                    .setAutomaticallyAcceptVideoRequests(true)
            if (state == State.OutgoingInit || state == State.IncomingReceived) {
                val enableCamera = linphoneCore!!.conferenceSize == 0
                this@LinphoneManager.enableCamera(call, enableCamera)
            }
            val telMgr = this@LinphoneManager.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            if (state == State.CallEnd && linphoneCore!!.callsNb == 0) {
                if (telMgr.callState == TelephonyManager.CALL_STATE_IDLE) {
                    this@LinphoneManager.routeAudioToReceiver()
                }
            }

            for (l in getSimpleListeners(LinphoneOnCallStateChangedListener::class.java)) {
                l.onCallStateChanged(call, state, message)
            }

            serviceListener?.onCallStateChanged(call, state, message)
        }

        /**
         * The order is reversed here: the service listener hears first, then the simple listeners.
         */
        override fun onCallEncryptionChanged(call: LinphoneCall, encrypted: Boolean, authenticationToken: String) {
            serviceListener?.onCallEncryptionChanged(call, encrypted, authenticationToken)

            for (l in getSimpleListeners(LinphoneOnCallEncryptionChangedListener::class.java)) {
                l.onCallEncryptionChanged(call, encrypted, authenticationToken)
            }
        }

        override fun onDisplayStatus(message: String) {
            serviceListener?.onDisplayStatus(message)
        }

        override fun tryingNewOutgoingCallButWrongDestinationAddress() {
            serviceListener?.tryingNewOutgoingCallButWrongDestinationAddress()
        }

        override fun tryingNewOutgoingCallButCannotGetCallParameters() {
            serviceListener?.tryingNewOutgoingCallButCannotGetCallParameters()
        }

        override fun tryingNewOutgoingCallButAlreadyInCall() {
            serviceListener?.tryingNewOutgoingCallButAlreadyInCall()
        }
    }

    companion object {
        /**
         * The stream used by volume, setMute, adjustVolume and the pre-M muting path.
         */
        private val LINPHONE_VOLUME_STREAM = AudioManager.STREAM_VOICE_CALL

        /**
         * Set by createAndStart and cleared by doDestroy; at most one manager exists at a time.
         */
        private var instance: LinphoneManager? = null

        fun getInstance(): LinphoneManager? = instance

        /**
         * All asset paths are set by initiate and are null before it runs.
         */
        private var mLinphoneConfigFile: String? = null
        private var mLinphoneFactoryConfigFile: String? = null
        private var mRingbackSoundFile: String? = null
        private var mLPConfigXsd: String? = null
        private var mLinphoneRootCaFile: String? = null
        /**
         * Set by destroy before doDestroy, so the timer task stops calling iterate; the
         * constructor clears it.
         */
        private var exited: Boolean = false

        @Suppress("MemberVisibilityCanBePrivate")
        fun isInstanced(): Boolean = instance != null

        /**
         * Shared by all instances and kept across destroy; addListener skips duplicates.
         */
        private var simpleListeners = ArrayList<LinphoneSimpleListener>()
        private var mProximityWakeLock: WakeLock? = null
        /**
         * Last near or far reading from the software proximity path; reset to false when the last
         * activity stops.
         */
        private var sLastProximitySensorValueNearby = false
        /**
         * Activities dimmed by the software proximity path; the sensor listener is registered
         * while this set is non-empty.
         */
        private val sProximityDependentActivities = HashSet<Activity>()

        /**
         * UDP_MIRROR_PORT and ROUNDTRIP_DELAY are passed as the mirror port and round-trip delay
         * of the configured tunnel server.
         */
        private var UDP_MIRROR_PORT = 12345
        private var ROUNDTRIP_DELAY = 500
        private var TIMER_DELAY = 10
        private var TIMER_PERIOD = 50
        /**
         * Buffer size in bytes for each read in copyFromPackage.
         */
        private var BUFFER_PACKAGE_SIZE = 8048
        private var basePath: String? = null
        private var PROXIMITY_SENSOR_THRESHOLD = 1.501f
        /**
         * Window brightness fraction, in the 0 to 1 range, applied while the sensor reads near.
         */
        private var SCREEN_BRIGHTNESS = 0.1f
        /**
         * Events with timestamp 0 are ignored; every other event updates the shared near flag and
         * reapplies it to each registered activity.
         */
        private val proximitySensorListener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                if (event.timestamp == 0L) {
                    return
                }
                sLastProximitySensorValueNearby = isProximitySensorNearby(event)
                proximityNearbyChanged()
            }

            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
        }

        /**
         * Does nothing without an instance. exited is set before doDestroy, so a timer tick
         * already queued skips iterate.
         */
        @Suppress("MemberVisibilityCanBePrivate")
        @Synchronized fun destroy() {
            if (!isInstanced()) {
                return
            }
            exited = true
            instance?.doDestroy()
        }

        /**
         * Prefers the system proximity wake lock when the device supports that level, and then the
         * activity is not tracked. Otherwise the activity is dimmed by hand: the sensor listener
         * is registered when the first activity joins, and a later activity that joins while the
         * sensor reads near is dimmed at once. A missing PowerManager returns with nothing
         * registered.
         */
        @Synchronized internal fun startProximitySensorForActivity(c: Activity) {
            val pm = c.getSystemService(Context.POWER_SERVICE) as PowerManager? ?: return
            if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                acquireProximityWakeLock(c)
            } else {
                if (sProximityDependentActivities.contains(c)) {
                    Log.i("proximity sensor already active for " + c.localClassName)
                    return
                }
                if (sProximityDependentActivities.isEmpty()) {
                    val sm = c.getSystemService(Context.SENSOR_SERVICE) as SensorManager
                    val proximity = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY)
                    if (proximity != null) {
                        sm.registerListener(proximitySensorListener, proximity, SensorManager.SENSOR_DELAY_UI)
                        Log.i("Proximity sensor detected, registering")
                    }
                } else if (sLastProximitySensorValueNearby) {
                    simulateProximitySensorNearby(c, true)
                }
                sProximityDependentActivities.add(c)
            }
        }

        /**
         * Mirror of the start method. The wake-lock path only releases the lock. The software path
         * restores this activity, and when the last activity leaves it unregisters the sensor and
         * clears the near flag.
         */
        @Synchronized internal fun stopProximitySensorForActivity(c: Activity) {
            val pm = c.getSystemService(Context.POWER_SERVICE) as PowerManager? ?: return
            if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                releaseProximityWakeLock()
            } else {
                sProximityDependentActivities.remove(c)
                simulateProximitySensorNearby(c, false)
                if (sProximityDependentActivities.isEmpty()) {
                    val sm = c.getSystemService(Context.SENSOR_SERVICE) as SensorManager
                    sm.unregisterListener(proximitySensorListener)
                    sLastProximitySensorValueNearby = false
                }
            }
        }

        /**
         * Adding the same listener twice keeps a single entry.
         */
        internal fun addListener(listener: LinphoneSimpleListener) {
            if (!simpleListeners.contains(listener)) {
                simpleListeners.add(listener)
            }

        }

        internal fun removeListener(listener: LinphoneSimpleListener) {
            simpleListeners.remove(listener)
        }

        /**
         * Throws if an instance exists, so call destroy before restarting. instance is set before
         * startLibLinphone so that setGsmIdle, which returns early without an instance, can see
         * it. A GSM call active at start blocks SIP calls; an idle phone finds nothing to restore
         * and only logs.
         */
        @Suppress("UNUSED_VARIABLE")
        @Synchronized
        fun createAndStart(context: Context, listener: LinphoneServiceListener): LinphoneManager {
            if (instance != null) {
                throw RuntimeException("Linphone Manager is already initialized")
            }

            val m = LinphoneManager(context, listener)
            instance = m
            instance!!.startLibLinphone(context)

            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            setGsmIdle(tm.callState == TelephonyManager.CALL_STATE_IDLE)

            var useVideo = true

            if (Version.isVideoCapable()) {
                if (instance!!.linphoneCore != null) {
                    useVideo = instance!!.linphoneCore!!.isVideoSupported
                }
            }

            return m

        }

        /**
         * Stops core iteration in the background, and enterForeground restarts it; both do nothing
         * without an instance.
         */
        internal fun enterBackground() {
            instance?.destroyTimer()
        }

        internal fun enterForeground() {
            instance?.initTimer()
        }

        /**
         * Fixes every asset path under filesDir and copies the bundled files there. An IOException
         * during copying is only logged, and the files after the failing one stay uncopied.
         */
        internal fun initiate(context: Context) {
            basePath = context.filesDir.absolutePath
            mRingbackSoundFile = "$basePath/ringback.wav"
            mLinphoneConfigFile = "$basePath/.linphonerc"
            mLinphoneFactoryConfigFile = "$basePath/linphonerc"
            mLPConfigXsd = "$basePath/lpconfig.xsd"
            mLinphoneRootCaFile = "$basePath/rootca.pem"


            try {
                copyAssetsFromPackage(context)
            } catch (e: IOException) {
                Log.w("Linphone", e)
            }

        }

        /**
         * The factory config is overwritten on every run. Ringback, the default config and
         * lpconfig are copied only when missing, so edits to .linphonerc survive restarts.
         */
        @Throws(IOException::class) private fun copyAssetsFromPackage(context: Context) {
            copyIfNotExist(context, R.raw.ringback, mRingbackSoundFile)
            copyIfNotExist(context, R.raw.linphonerc_default, mLinphoneConfigFile)
            copyFromPackage(context, R.raw.linphonerc_factory, File(mLinphoneFactoryConfigFile!!).name)
            copyIfNotExist(context, R.raw.lpconfig, mLPConfigXsd)
        }

        /**
         * target must be non-null. Only its file name is passed on, because openFileOutput always
         * writes into the app's files directory.
         */
        @Throws(IOException::class) private fun copyIfNotExist(context: Context, resourceId: Int, target: String?) {
            val lFileToCopy = File(target!!)
            if (!lFileToCopy.exists()) {
                val lName = lFileToCopy.name
                copyFromPackage(context, resourceId, lName)
            }
        }

        /**
         * Streams the raw resource into a private file in chunks of BUFFER_PACKAGE_SIZE bytes,
         * replacing any existing file; read returns -1 at the end of the stream.
         */
        @Throws(IOException::class) private fun copyFromPackage(context: Context, resourceId: Int, target: String) {
            val lOutputStream = context.openFileOutput(target, Context.MODE_PRIVATE)
            val lInputStream = context.resources.openRawResource(resourceId)
            val readByte = ByteArray(BUFFER_PACKAGE_SIZE)
            var bytes = lInputStream.read(readByte)
            while (bytes != -1) {
                lOutputStream.write(readByte, 0, bytes)
                bytes = lInputStream.read(readByte)
            }
            lOutputStream.flush()
            lOutputStream.close()
            lInputStream.close()
        }

        /**
         * Does nothing without an instance: true restores SIP calls and false blocks them.
         */
        private fun setGsmIdle(gsmIdle: Boolean) {
            if (!isInstanced()) {
                return
            }
            if (gsmIdle) {
                instance?.allowSIPCalls()
            } else {
                instance?.preventSIPCalls()
            }
        }

        /**
         * Works without an instance: stops a connected VPN, clears link data when the stored flag
         * asks for it, and stops LinphoneService if it is ready.
         */
        fun unlinkDevice(context: Context){
            val app = context.applicationContext as BravotoApp

            if (app.vpnStatus == VpnStateService.State.CONNECTED) {
                VPNManager.getInstance(app).stopConnection()
            }

            // The VPN connection is removed, preferences are cleared, certificates are reloaded
            // and the VPN configuration is deleted only when this flag is set.
            if (SharedPreferencesManager(context).getShouldClearVPNData()) {
                VPNManager.getInstance(app).removeConnection()
                SharedPreferencesManager(context).clearData()
                KeyChainManager.getInstance(context).reloadCertificates()
                SharedPreferencesManager(context).removeVPNConfiguration()
            }

            if (LinphoneService.isReady()) {
                context.stopService(Intent(Intent.ACTION_MAIN).setClass(context, LinphoneService::class.java))
            }
        }

        /**
         * Same conditional clearing as unlinkDevice(context), using the application context from
         * BravotoApp.
         */
        internal fun removeLinkData(){
            val context = BravotoApp.getContext()

            if (SharedPreferencesManager(context).getShouldClearVPNData()) {
                VPNManager.getInstance(context).removeConnection()
                SharedPreferencesManager(context).clearData()
                KeyChainManager.getInstance(context).reloadCertificates()
                SharedPreferencesManager(context).removeVPNConfiguration()
            }
        }

        /**
         * Returns the companion path, which is null before initiate.
         */
        fun getLinphoneConfigFile(): String? {
            return mLinphoneConfigFile
        }

        /**
         * Imitates a screen-off. Near dims the window to SCREEN_BRIGHTNESS and hides the first
         * child of the content view. Far sets brightness to -1, which restores the user's
         * preferred brightness, and shows the child again. The content view must have a child, or
         * the visibility change fails on a null view.
         */
        private fun simulateProximitySensorNearby(c: Activity, nearby: Boolean) {
            val window = c.window
            val layoutParams = window.attributes

            val decorView = window.decorView.findViewById<View>(android.R.id.content)
            val childView = (decorView as ViewGroup).getChildAt(0)

            if (nearby) {
                layoutParams.screenBrightness = SCREEN_BRIGHTNESS
                childView.visibility = View.INVISIBLE
            } else {
                layoutParams.screenBrightness = -1f
                childView.visibility = View.VISIBLE
            }

            window.attributes = layoutParams
        }

        /**
         * Any held lock is released first, then a new one is held for at most 90000 ms.
         */
        private fun acquireProximityWakeLock(c: Context) {
            releaseProximityWakeLock() // just in case
            val pm = c.getSystemService(Context.POWER_SERVICE) as PowerManager
            mProximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Proximity_Screen_Off")
            mProximityWakeLock?.acquire(90000)
        }

        /**
         * Releases only a held lock and keeps the field, so a later acquire replaces it.
         */
        private fun releaseProximityWakeLock() {
            if (mProximityWakeLock != null && mProximityWakeLock!!.isHeld) {
                mProximityWakeLock!!.release()
            }
        }

        private fun proximityNearbyChanged() {
            for (a in sProximityDependentActivities) {
                simulateProximitySensorNearby(a, sLastProximitySensorValueNearby)
            }
        }

        /**
         * The cutoff is the sensor's maximum range when that range is at or below the threshold,
         * and the threshold otherwise. Example: with a maximum range of 1.0, a reading of 0.5 is
         * near and 1.0 is far; with a range of 5.0, a reading of 1.2 is near and 5.0 is far.
         */
        internal fun isProximitySensorNearby(event: SensorEvent): Boolean {
            val threshold = PROXIMITY_SENSOR_THRESHOLD
            val distanceInCm = event.values[0]
            val maxDistance = event.sensor.maximumRange
            Log.d("Proximity sensor report [", distanceInCm, "] , for max range [", maxDistance, "]")

            return if (maxDistance <= threshold) {
                distanceInCm < maxDistance
            } else {
                distanceInCm < threshold
            }
        }


        /**
         * Delegates to extractADisplayName with non-null arguments.
         */
        internal fun extractIncomingRemoteName(r: Resources, linphoneAddress: LinphoneAddress): String{
            return extractADisplayName(r, linphoneAddress)
        }

        /**
         * Falls back from the display name to the user name to the full address string. A missing
         * address, or an address string of one character or less, gives the unknown-caller text,
         * or "" when no resources are given. Example: an address with no display name and user
         * name "1001" gives "1001".
         */
        private fun extractADisplayName(r: Resources?, address: LinphoneAddress?): String {
            if (address == null) {
                return r?.getString(R.string.unknown_incoming_call_name) ?:""
            }

            var displayName = address.displayName
            if (displayName == null){
                displayName = address.userName
            }

            if (displayName == null){
                displayName = address.toString()
                if (displayName.length <= 1){
                    return r?.getString(R.string.unknown_incoming_call_name) ?: ""
                }
            }

            return displayName
        }
    }
}
