package com.bravoto.sdk

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.util.Log
import com.bravoto.sdk.common.BravotoApp
import com.bravoto.sdk.interactors.SDKAPIInteractor
import com.bravoto.sdk.interactors.SDKAPIInteractor.APIResponseSimpleCallback
import com.bravoto.sdk.license.LicenseManager
import com.bravoto.sdk.license.LicenseManager.LicenseManagerVerifyCallback
import com.bravoto.sdk.license.model.CheckRequest
import com.bravoto.sdk.license.model.PrivateLicense.TypeCapability
import com.bravoto.sdk.license.model.VerifyError
import com.bravoto.sdk.license.model.VerifyLicenseParams
import com.bravoto.sdk.license.model.VerifyResult
import com.bravoto.sdk.linphone.Caller
import com.bravoto.sdk.lynxed.linphone_wrapper.CallManager
import com.bravoto.sdk.lynxed.linphone_wrapper.LinphoneManager
import com.bravoto.sdk.lynxed.linphone_wrapper.LinphoneService
import com.bravoto.sdk.lynxed.messages.PairStatusManager
import com.bravoto.sdk.lynxed.messages.PairStatusManager.Status
import com.bravoto.sdk.util.NetworkHelper.Companion.checkNetworkConnection
import com.bravoto.sdk.util.SharedPreferencesManager
import com.bravoto.sdk.vpn.ConfigDownloader
import com.bravoto.sdk.vpn.VpnHelper.Companion.VPNip
import org.linphone.core.LinphoneCall

/**
 * Process-wide singleton; instances come only through the companion SingletonHolder, because the
 * constructor is private. Building it also schedules the service start and one later license
 * check.
 */
class BravotoSDKManager private constructor(context: Context) {

    //region Classes
    class EmptyResponseCallback : APIResponseSimpleCallback {
        /**
         * Discards the result. Used where the caller needs no outcome.
         */
        override fun onResponse(success: Boolean, errorMessage: String?) {}
    }

    class DownloadListener(private val completion: () -> Unit,
                           private val failure: ((Error) -> Unit)?) : ConfigDownloader.Listener {
        override fun downloadSuccess() {
            completion()
        }

        override fun downloadError(error: Error) {
            failure?.invoke(error)
        }
    }

    class DownloadCallerImageAction(private val manager: BravotoSDKManager,
                                    val completion: (Bitmap) -> Unit,
                                    val failure: ((Error) -> Unit)?) : () -> Unit {
        override fun invoke() {
            val callManager = CallManager.getInstance(manager.context)
            callManager.downloadCallerImage(FileTransferListener(this), FailureListener(this))
        }
    }

    class PairingResultHandler(private val action: PairingAction, private val wasPaired: Boolean) : (Any?) -> Unit {

        /**
         * A forced re-pair of an already paired device also accepts EmptyResponse as success. A
         * first pairing accepts only Paired. The pairing flag is cleared on every outcome, so
         * doPairing can run again.
         */
        override fun invoke(r: Any?) {

            if (wasPaired) {
                if (r != Status.Paired && r != Status.EmptyResponse) {
                    // Any non-Status result is reported as a failure with a null name.
                    action.pairingListener.pairingFailed((r as? Status)?.name)
                } else {
                    SharedPreferencesManager(action.manager.context).paired = true
                    action.pairingListener.pairingSucceeded()
                }
            } else {
                if (r == Status.Paired) {
                    SharedPreferencesManager(action.manager.context).paired = true
                    action.pairingListener.pairingSucceeded()
                } else {
                    action.pairingListener.pairingFailed((r as? Status)?.name)
                }
            }

            action.manager.pairing = false
        }

    }

    class PairingStatusRequest(private val action: PairingAction) : () -> (Status) {

        /**
         * Returns InvalidVPN when there is no VPN address, or when the Linphone config could not
         * be rewritten for a new VPN address.
         */
        override fun invoke(): Status {
            val address = VPNip
            if (address != null) {

                val preferenceManager = SharedPreferencesManager(action.manager.context)

                val oldVpnIp = preferenceManager.vpnIp
                // The Linphone config is rewritten only when the stored VPN IP is missing or
                // differs from the current one.
                if (oldVpnIp == null || oldVpnIp != address.hostAddress) {
                    val changed = action.manager.modifyLinphoneRC(address.hostAddress)
                    if (!changed) {
                        return Status.InvalidVPN
                    }
                }

                // The IP is stored only after any needed rewrite succeeded, so a failed rewrite is
                // tried again on the next request.
                preferenceManager.vpnIp = address.hostAddress

                // Every stored preference read here and mensamaticAppId must already be set. A
                // null value throws NullPointerException.
                val pairStatusManager = PairStatusManager(
                        preferenceManager.desKey!!,
                        preferenceManager.vpnIp!!,
                        preferenceManager.vivoUser!!,
                        preferenceManager.vivoPassword!!,
                        preferenceManager.deviceName!!,
                        preferenceManager.hardwareId!!,
                        mensamaticAppId!!)

                return pairStatusManager.requestPairStatus(preferenceManager.rlynxIp!!, TypeCapability.VIDEO)
            }

            return Status.InvalidVPN
        }

    }

    class FailureListener(private val action: DownloadCallerImageAction) : CallManager.Listener.Failure {

        override fun onError(string: String) {
            // Both error forms are wrapped with a DownloadCallerImageException cause so callers
            // can tell them apart from config errors.
            action.failure?.invoke(Error(string, DownloadCallerImageException()))
        }

        override fun onError(e: Exception) {
            action.failure?.invoke(Error(e.toString(), DownloadCallerImageException()))
            Log.w("FILETRANSFER", e)
        }

    }

    class FileTransferListener(private val action: DownloadCallerImageAction) : CallManager.Listener.FileTransfer {

        override fun downloadBitmap(bitmap: Bitmap) {
            action.completion(bitmap)
        }

    }

    //endregion

    //region Inner classes

    private class GuiListener(private val manager: BravotoSDKManager) : LinphoneService.LinphoneGuiListener {
        override fun onCannotGetCallParameters() {
            //stub
        }

        override fun onDisplayStatus(message: String?) {
            //stub
        }

        override fun onGlobalStateChangedToOn(message: String?) {
            //stub
        }

        override fun onWrongDestinationAddress() {
            //stub
        }

        override fun onAlreadyInCall() {
            //stub
        }

        override fun onCallStateChanged(call: LinphoneCall?, state: LinphoneCall.State?, message: String?) {

            manager.bravotoLinphoneGuiListener?.callStateChanged()

            if (state == LinphoneCall.State.IncomingReceived) {

                CallManager.getInstance(manager.context).manageCall()
                if (manager.bravotoLinphoneGuiListener?.isAcceptingSecondCall == true) {
                    // The second incoming call replaces the video only for VIDEO licenses.
                    // Otherwise isAcceptingSecondCall stays true.
                    if (SharedPreferencesManager(manager.context).license?.typeCapability == TypeCapability.VIDEO) {
                        manager.bravotoLinphoneGuiListener?.replaceVideo()
                        manager.bravotoLinphoneGuiListener?.isAcceptingSecondCall = false
                    }
                }

                if (call != null) {
                    val caller = Caller()
                    caller.name = call.remoteAddress.displayName

                    // The remote display name must be non-null. Any name containing "GUARDIAN" in
                    // any case is treated as a PMU. After this line the shown name becomes a fixed
                    // label, not the remote one.
                    caller.type = if (caller.name!!.toUpperCase().contains("GUARDIAN")) Caller.Type.PMU else Caller.Type.Panel
                    caller.address = call.remoteAddress.asString()
                    caller.name = if (caller.type == Caller.Type.PMU) {
                        "Guardian"
                    } else {
                        "Panel"
                    }

                    // Handler() binds to the looper of the calling thread and throws if that
                    // thread has none. The listener updates run later on that looper.
                    Handler().post {
                        manager.bravotoLinphoneGuiListener?.setCallerName(caller.name ?: "")
                        when (caller.type) {
                            // Door opening is disabled for PMU callers and enabled for panel
                            // callers.
                            Caller.Type.PMU -> manager.bravotoLinphoneGuiListener?.doorsOpeningEnabled(false)
                            Caller.Type.Panel -> manager.bravotoLinphoneGuiListener?.doorsOpeningEnabled(true)
                            else -> {
                                //stub
                            }
                        }
                    }
                }

            } else if (state == LinphoneCall.State.Connected) {
                manager.bravotoLinphoneGuiListener?.callConnected()
            } else if (state == LinphoneCall.State.StreamsRunning) {

                // The microphone gain follows the current audio route: the hands-free value on
                // speaker, the headset value otherwise.
                val gain: Float = if (CallManager.getInstance(manager.context).isSpeakerPhoneOn) {
                    SharedPreferencesManager(manager.context).microHandsFree
                } else {
                    SharedPreferencesManager(manager.context).microHeadset
                }

                // If LinphoneManager has no instance yet, the gain is not applied for this call.
                LinphoneManager.getInstance()?.linphoneCore?.microphoneGain = gain
                manager.pushToTalkEnabled = SharedPreferencesManager(manager.context).isPushToTalk

                manager.bravotoLinphoneGuiListener?.streamsRunning()
            } else if (state == LinphoneCall.State.CallEnd ||
                    state == LinphoneCall.State.Error) {
                manager.bravotoLinphoneGuiListener?.callEnded()
            }

            Log.d("Linphone Call State", state.toString())
        }
    }

    class LicenseCallback(private val listener: BravotoSDKManagerCheckListener?) : LicenseManagerVerifyCallback {

        override fun onSuccess(result: VerifyResult) {
            listener?.onSuccess(result)
        }

        override fun onError(error: VerifyError) {
            listener?.onError(error)
        }
    }

    private class VerifyLicense(private val bravotoApp: BravotoApp, private val context: Context) : Runnable {

        override fun run() {

            // Skipped while the app is in the background or offline. Because the check is posted
            // only once, a skipped check does not happen later.
            if (bravotoApp.isBackground || !checkNetworkConnection(bravotoApp)) {
                return
            }

            val request = CheckRequest(
                    VerifyLicenseParams(
                            SharedPreferencesManager(context).mobileToken,
                            SharedPreferencesManager(context).vpnInstallation,
                            SharedPreferencesManager(context).vpnBlock,
                            SharedPreferencesManager(context).vpnHomeNumber))

            LicenseManager.getInstance(context).checkLicense(request, object : LicenseManagerVerifyCallback {
                override fun onSuccess(result: VerifyResult) {
                    Log.d("TAG", result.mobileToken)
                }

                override fun onError(error: VerifyError) {
                    Log.d("TAG", error.detail)
                    // Only failures are broadcast. A success is only logged.
                    sendBroadcastWithLicenseVerifyError(context, error)
                }
            })
        }
    }

    private class StartService(private val context: Context) : Runnable {
        override fun run() {
            if (!LinphoneService.isReady())
                LinphoneService.startService(context)
        }
    }

    //endregion

    //region Variables

    private var context: Context
    var bravotoLinphoneGuiListener: BravotoSDKManagerLinphoneGuiListener? = null
    var pushToTalkEnabled = false
    private var pairing = false
    private val linphoneGuiListener = GuiListener(this)

    //endregion

    //region Constructor

    init {

        this.context = context

        // Starts the Linphone service 5000 ms after construction. StartService skips the start if
        // the service is already ready.
        Handler().postDelayed(StartService(context), 5000)
        // The check runs once, 600000 ms (10 minutes) after construction, and does not reschedule
        // itself. The application context must be a BravotoApp, or this cast throws
        // ClassCastException.
        Handler().postDelayed(VerifyLicense(context.applicationContext as BravotoApp, context), 600000)
    }

    //endregion

    //region Public bravoto functions

    /**
     * Checks the license and reports the result to the given listener.
     */
    @JvmOverloads
    fun checkLicense(listener: BravotoSDKManagerCheckListener? = null) {

        // With no network the listener is never called.
        if (!checkNetworkConnection(context)) return

        val request = CheckRequest(VerifyLicenseParams(
                SharedPreferencesManager(context).mobileToken,
                SharedPreferencesManager(context).vpnInstallation,
                SharedPreferencesManager(context).vpnBlock,
                SharedPreferencesManager(context).vpnHomeNumber,
                false))

        LicenseManager.getInstance(context).checkLicense(request, LicenseCallback(listener))
    }

    /**
     * It will download the configuration.
     */
    @Throws(NoInstallationIdException::class, NoBlockException::class)
    @JvmOverloads
    fun startDownloadingConfig(completion: () -> Unit, failure: ((Error) -> Unit)? = null) {
        ConfigDownloader.getInstance(context).startDownloadConfig(DownloadListener(completion, failure))
    }

    /**
     * It will do the pairing of the device in case it's needed. If the device was already paired, the GUI listener
     * is notified through alreadyPaired instead.
     */
    @JvmOverloads
    fun doPairing(force: Boolean = false) {

        // Ignores overlapping requests while one is running, unless force is set.
        if (pairing && !force) return
        pairing = true

        // The paired preference must be non-null here.
        val wasPaired = SharedPreferencesManager(context).paired!!
        if (wasPaired && !force) {
            pairing = false
            if (bravotoLinphoneGuiListener != null) {
                bravotoLinphoneGuiListener!!.alreadyPaired()
            }//Cannot pair twice
        } else {
            // The result handler clears the pairing flag when the status request finishes.
            PairingAction(this).execute(PairingStatusRequest(PairingAction(this)),
                    PairingResultHandler(PairingAction(this), wasPaired))
        }
    }

    /**
     * As it's said in the name it loads the linphone listeners. It starts the wrapper of linphone.
     */
    @JvmOverloads
    fun loadListeners(bravotoLinphoneGuiListener: BravotoSDKManagerLinphoneGuiListener, activity: Activity? = null) {

        this.bravotoLinphoneGuiListener = bravotoLinphoneGuiListener

        addPermissions(activity?.applicationContext)

        if (LinphoneService.isReady()) {
            LinphoneService.instance().addLinphoneGuiListener(linphoneGuiListener)
        } else {
            // Retries once after 5000 ms. If the service is still not ready, the GUI listener is
            // never registered.
            Handler().postDelayed({ if (LinphoneService.isReady()) LinphoneService.instance().addLinphoneGuiListener(linphoneGuiListener) }, 5000)
        }
    }

    /**
     * It calls the PMU system. It works as if a PMU intercom calls it.
     */
    @JvmOverloads
    fun callPMU(completion: () -> Unit, failure: ((Error) -> Unit)? = null) {
        // The configuration is downloaded before the PMU call. Download errors pass their own
        // Error, while a rejected call passes an empty Error().
        ConfigDownloader.getInstance(context).startDownloadConfig(DownloadListener({ SDKAPIInteractor.callPMU(context, { success, _ -> if (success) completion() else failure?.invoke(Error()) }) }, failure))
    }

    /**
     * It cancels the call and is ready for the next one.
     */
    fun hangUp() {
        val callManager = CallManager.getInstance(context)
        callManager.hangUp()
    }

    /**
     * It answers to the call, this function only makes sense when someone is calling. It tries to answer.
     */
    @JvmOverloads
    fun answerCall(completion: () -> Unit, failure: ((Error) -> Unit)? = null) {

        val callManager = CallManager.getInstance(context)
        callManager.answerCall(context, completion, failure)
    }

    /**
     * It calls the panel system. This works as if an apartment intercom call.
     */
    fun callPanel() {
            // A stored license with a typeCapability is required. A missing value throws
            // NullPointerException.
            CallManager.getInstance(context).doCall("panel", SharedPreferencesManager(context).license!!.typeCapability!!)
    }

    fun destroy() {

        // The GUI interface is torn down even when no listener was loaded. Only the permission and
        // listener removal depend on a loaded listener.
        if (LinphoneService.isReady()) LinphoneService.instance().destroyGUIInterface()
        if (context == null || (bravotoLinphoneGuiListener == null)) return

        removePermissions(context)

        if (LinphoneService.isReady()) LinphoneService.instance().removeLinphoneGuiListener(linphoneGuiListener)
    }

    /**
     * It will open the doors for the panel system. This works only if a panel call was received or was answered.
     */
    fun openPanelDoors(completion: (Bitmap) -> Unit, failure: ((Error) -> Unit)?) {
        // Sends the door-open request first, then takes a snapshot. The caller image is downloaded
        // only if the snapshot succeeds. Otherwise neither completion nor failure is called.
        CallManager.getInstance(context).sendIdToOpenDoors(TypeCapability.VIDEO)
        setTakingSnapshot(true)
        val action = DownloadCallerImageAction(this, completion, failure)
        takeSnapShot(action)
    }

    /**
     * It sends a broadcast when the resumeCall is done.
     */
    fun finishResumeCall() {
        val callManager = CallManager.getInstance(context)
        callManager.finishResumeCall()
    }

    /**
     * This function is needed for the group call.
     */
    @JvmOverloads
    fun joinGroupCall(address: String, completion: () -> Unit, failure: ((Error) -> Unit)? = null) {

        // Like callPMU, the configuration download comes first. Both download and join failures
        // reach the same failure callback.
        ConfigDownloader.getInstance(context).startDownloadConfig(DownloadListener({ SDKAPIInteractor.joinGroupCall(context, address, { success, _ -> if (success) completion() else failure?.invoke(Error()) }) }, failure))

    }

    /**
     * This will be called when you refuse a call.
     */
    @JvmOverloads
    fun refuseCall(completion: () -> Unit, failure: ((Error) -> Unit)? = null) {

        SDKAPIInteractor.refuseCall(context!!, { success, _ -> if (success) completion() else failure?.invoke(Error()) })
    }

    /**
     * This function will start the camera from bravoto.
     */
    fun startVideoDevice() {
        SDKAPIInteractor.startVideoDevice(context, EmptyResponseCallback())
    }

    /**
     * This function will send a request to dial a group call.
     */
    @JvmOverloads
    fun dialGroup(address: String, completion: (CallInfo?) -> Unit, failure: ((Error) -> Unit)? = null) {

        SDKAPIInteractor.dialGroup(context!!, address, { success, callInfo, _ -> if (success) completion(callInfo) else failure?.invoke(Error()) })
    }

    fun requestIdToJoinGroup(): UInt? {
        // Returns the last ID collected by SDKAPIInteractor, or null when none has been collected.
        return if (SDKAPIInteractor.linphoneIDArray.isEmpty()) null else SDKAPIInteractor.linphoneIDArray.last().toUInt()
    }

    fun requestBlocks(): BlockInfo? {
        // Returns only the first block, or null when the list is empty.
        return SDKAPIInteractor.blockArray.firstOrNull()
    }

    /**
     * Returns the number of apartments of the selected home.
     */
    fun requestNumberOfPanels(): UInt? {
        return SDKAPIInteractor.selectedHomeInfo?.numberOfApartments
    }

    //endregion

    //region Private functions

    private fun setTakingSnapshot(b: Boolean) {
        Linphone.getInstance().presenter.isTakingSnapshot = b
    }

    private fun takeSnapShot(action: DownloadCallerImageAction) {

        val callManager = CallManager.getInstance(context)
        // The callback fires with the snapshot outcome. Only true starts the caller image
        // download.
        callManager.takeSnapShot { snapShotTaken: Boolean ->

            Log.i("callManager.takeSnapShot", "launched action, completion=${action.completion}")

            if (snapShotTaken) {
                action.invoke()
            }
        }
    }

    //endregion

    companion object : SingletonHolder<BravotoSDKManager, Context>(::BravotoSDKManager) {

        /**
         * Must be set before any pairing status request, which reads it with !!.
         */
        var mensamaticAppId: String? = null
    }

}
