package com.bravoto.sdk.lynxed.linphone_wrapper

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import com.bravoto.sdk.BravotoSDKManager
import com.bravoto.sdk.Linphone
import com.bravoto.sdk.R
import com.bravoto.sdk.common.notifications.NotificationObject
import com.bravoto.sdk.license.model.PrivateLicense.TypeCapability
import com.bravoto.sdk.lynxed.messages.CallStateManager
import com.bravoto.sdk.lynxed.messages.DoorManager
import com.bravoto.sdk.lynxed.messages.FileTransferManager
import com.bravoto.sdk.lynxed.messages.PushToTalkManager
import com.bravoto.sdk.lynxed.model.PanelInfo
import com.bravoto.sdk.lynxed.util.ProcessDispatcher
import com.bravoto.sdk.util.SharedPreferencesManager
import com.bravoto.sdk.util.SingletonHolder
import com.bravoto.sdk.util.Video
import org.linphone.core.LinphoneCall

/**
 * Joins the call pushes, the door panel's commands and the phone engine. Answering asks the panel
 * for the call (MobileAnswerCommand); the panel then calls this device, and that incoming call is
 * accepted. Hanging up ends the call, or declines it at the panel before it is placed.
 */
class CallManager private constructor(private val context: Context) : LinphoneSimpleListener.LinphoneOnCallStateChangedListener {

    interface Listener {
        interface Failure {
            fun onError(string: String)
            fun onError(e: Exception)
        }

        interface FileTransfer {
            fun downloadBitmap(bitmap: Bitmap)
        }

        interface Call {
            fun incomingCallWillStartStreaming()
            fun callCancelled()
        }
    }

    private var callListener: Listener.Call? = null
    private var incomingNotification: NotificationObject? = null
    private var incomingSecondCallNotification: NotificationObject? = null
    /** Set while the panel was asked for a call that this device will accept. */
    @Volatile private var answering = false
    @Volatile private var video = false
    @Volatile private var streaming = false

    init {
        LinphoneManager.addListener(this)
    }

    /** The address of the panel of the current call. */
    val currentCallIp: String?
        get() = getCurrentCall()?.remoteAddress?.domain

    fun getCurrentCall(): LinphoneCall? = LinphoneManager.getInstance()?.linphoneCore?.currentCall

    var isSpeakerPhoneOn = false
        set(value) {
            field = value
            LinphoneManager.getInstance()?.let { if (value) it.routeAudioToSpeaker() else it.routeAudioToReceiver() }
        }

    /** Accepts the ringing call when it is the one this device asked the panel for. */
    fun manageCall() {
        val call = getCurrentCall() ?: return
        if (!answering || call.state != LinphoneCall.State.IncomingReceived) return
        answering = false
        val params = call.currentParams
        params.videoEnabled = video && call.remoteParams.videoEnabled
        LinphoneManager.getInstance()?.acceptCallWithParams(call, params)
    }

    fun answerCall() {
        answerCall(context, {}, null)
    }

    fun answerCall(context: Context, completion: () -> Unit, failure: ((Error) -> Unit)?) {
        video = SharedPreferencesManager(context).getLicense()?.typeCapability == TypeCapability.VIDEO
        requestCall(completion, failure)
    }

    fun doCall(target: String, type: TypeCapability) {
        video = type == TypeCapability.VIDEO
        requestCall({}, null)
    }

    /** A call already ringing is accepted at once; otherwise the panel is asked to place it. */
    private fun requestCall(completion: () -> Unit, failure: ((Error) -> Unit)?) {
        answering = true
        if (getCurrentCall()?.state == LinphoneCall.State.IncomingReceived) {
            manageCall()
            completion()
            return
        }
        val panelIp = panelIp()
        ProcessDispatcher.dispatchBackgroundProcess({
            panelIp != null && callStateManager()?.startConnection(panelIp) == true
        }, { allowed ->
            if (allowed == true) {
                completion()
            } else {
                answering = false
                failure?.invoke(Error(context.getString(R.string.door_manager_creation)))
                callListener?.callCancelled()
            }
        })
    }

    fun hungup() {
        answering = false
        val manager = LinphoneManager.getInstance()
        if (manager?.linphoneCore?.isIncall == true) {
            manager.terminateCall(false)
        } else {
            val panelIp = panelIp() ?: return
            ProcessDispatcher.dispatchBackgroundProcess({ callStateManager()?.declineConnection(panelIp) })
        }
    }

    fun hangUp() {
        hungup()
    }

    /** Ends the current call and asks the panel of the second call for it. */
    fun switchToSecondCall() {
        LinphoneManager.getInstance()?.terminateCall(true)
        incomingNotification = incomingSecondCallNotification
        incomingSecondCallNotification = null
        answerCall()
    }

    fun hungUpSecondCall() {
        incomingSecondCallNotification = null
        val vivoIp = SharedPreferencesManager(context).getVivoIP() ?: return
        ProcessDispatcher.dispatchBackgroundProcess({ callStateManager()?.declineConnection(vivoIp) })
    }

    /** Applies the video quality of the settings to the current call. */
    fun updateCall() {
        if (getCurrentCall() != null) {
            BravotoSDKManager.getInstance(context).setVideoQuality(Video.getQuality(context))
        }
    }

    fun setIncomingNotification(notification: NotificationObject) {
        incomingNotification = notification
    }

    fun setIncomingSecondCallNotification(notification: NotificationObject) {
        incomingSecondCallNotification = notification
    }

    fun setCallListener(listener: Listener.Call?) {
        callListener = listener
    }

    fun setPushToTalkEnabled(enabled: Boolean) {
        val desKey = SharedPreferencesManager(context).getDesKey() ?: return
        val panelIp = panelIp() ?: return
        ProcessDispatcher.dispatchBackgroundProcess({ PushToTalkManager(desKey).setPushToTalkEnabled(panelIp, enabled) })
    }

    /** Fetches the caller's picture from the panel; this blocks, so it runs off the main thread. */
    fun downloadCallerImage(fileTransfer: Listener.FileTransfer, failure: Listener.Failure) {
        val preferences = SharedPreferencesManager(context)
        val desKey = preferences.getDesKey()
        val vivoIp = preferences.getVivoIP()
        if (desKey == null || vivoIp == null) {
            failure.onError(context.getString(R.string.door_manager_creation))
            return
        }
        val manager = FileTransferManager(desKey, vivoIp)
        manager.listener = object : FileTransferManager.FileTransferListener {
            override fun onReceive(bitmap: Bitmap?) {
                if (bitmap != null) fileTransfer.downloadBitmap(bitmap)
                else failure.onError(context.getString(R.string.door_manager_creation))
            }

            override fun onError(e: Exception?) {
                failure.onError(e ?: Exception())
            }
        }
        manager.downloadFile(CALLER_IMAGE, FILE_TRANSFER_PORT)
    }

    /** Opens the first relay of the current call's panel. */
    fun sendIdToOpenDoors(type: TypeCapability) {
        val desKey = SharedPreferencesManager(context).getDesKey() ?: return
        val vivoIp = SharedPreferencesManager(context).getVivoIP() ?: return
        val panelIp = panelIp() ?: return
        ProcessDispatcher.dispatchBackgroundProcess({
            val doorManager = DoorManager(desKey, vivoIp)
            doorManager.getRelays(PanelInfo(panelIp, "")).firstOrNull()?.let { doorManager.openDoor(it) }
        })
    }

    /** Tells the app that the call resumed from the notification is shown again. */
    fun finishResumeCall() {
        context.sendBroadcast(Intent(ACTION_RESUME_CALL_FINISHED).setPackage(context.packageName))
    }

    /** Reports whether a snapshot was asked for during a call, and clears the request. */
    fun takeSnapShot(done: (Boolean) -> Unit) {
        val presenter = Linphone.getInstance().presenter
        val taken = presenter.isTakingSnapshot && getCurrentCall() != null
        presenter.isTakingSnapshot = false
        done(taken)
    }

    override fun onCallStateChanged(call: LinphoneCall, state: LinphoneCall.State, message: String) {
        when (state) {
            LinphoneCall.State.IncomingReceived -> manageCall()
            LinphoneCall.State.Connected -> if (!streaming) {
                streaming = true
                callListener?.incomingCallWillStartStreaming()
            }
            LinphoneCall.State.CallEnd, LinphoneCall.State.Error -> {
                if (!streaming) callListener?.callCancelled()
                streaming = false
            }
            else -> {}
        }
    }

    private fun panelIp(): String? = currentCallIp ?: SharedPreferencesManager(context).getVivoIP()

    private fun callStateManager(): CallStateManager? {
        val preferences = SharedPreferencesManager(context)
        return CallStateManager(preferences.getDesKey() ?: return null, preferences.getVpnIp() ?: return null,
            preferences.getTokenId() ?: return null, preferences.getVivoIP() ?: return null,
            preferences.getRlynxIp() ?: return null)
    }

    companion object : SingletonHolder<CallManager, Context>(::CallManager) {
        const val ACTION_RESUME_CALL_FINISHED = "com.bravoto.sdk.lynxed.RESUME_CALL_FINISHED"
        /** The panel's file transfer port (MessageFactory.FILE_TRANSFER_PORT, which is package-private). */
        private const val FILE_TRANSFER_PORT = 51402
        private const val CALLER_IMAGE = "snapshot.jpg"
    }
}
