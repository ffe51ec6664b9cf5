/*
 * Gives an app one entry point, a singleton, to intercom calls, VPN, license, pairing, door
 * opening, push notifications and stored settings, delegating most work to CallManager,
 * LinphoneManager, LynxedManager, LicenseManager and SharedPreferencesManager. Building the
 * instance posts two delayed tasks on the constructing thread's Looper: a LinphoneService start
 * after 5 s and a single license check after 10 minutes. Pairing runs from doPairing: the pairing
 * flag is set, a PairingAction runs a PairingStatusRequest, and the resulting Status goes to a
 * PairingResultHandler, which stores isPaired and clears the flag. Linphone call states reach the
 * app through one GuiListener that is registered whenever bravotoLinphoneGuiListener is set. Most
 * actions check network, pairing or VPN state first and report problems through optional failure
 * lambdas that receive an Error.
 */
package com.bravoto.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import android.net.wifi.WifiInfo
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.util.Log
import com.bravoto.sdk.common.BravotoApp
import com.bravoto.sdk.common.notifications.NotificationObject
import com.bravoto.sdk.common.notifications.NotificationsObjectReceiver
import com.bravoto.sdk.common.utils.NotificationHelper
import com.bravoto.sdk.interactors.MensamaticAPIInteractor
import com.bravoto.sdk.interactors.SDKAPIInteractor
import com.bravoto.sdk.interactors.SDKAPIInteractor.APIResponseSimpleCallback
import com.bravoto.sdk.keychain.KeyChainManager
import com.bravoto.sdk.license.LicenseManager
import com.bravoto.sdk.license.LicenseManager.LicenseManagerVerifyCallback
import com.bravoto.sdk.license.model.CheckRequest
import com.bravoto.sdk.license.model.PrivateLicense.TypeCapability
import com.bravoto.sdk.license.model.VerifyError
import com.bravoto.sdk.license.model.VerifyLicenseParams
import com.bravoto.sdk.license.model.VerifyResult
import com.bravoto.sdk.linphone.Caller
import com.bravoto.sdk.lynxed.LynxedManager
import com.bravoto.sdk.lynxed.linphone_wrapper.CallManager
import com.bravoto.sdk.lynxed.linphone_wrapper.LinphoneManager
import com.bravoto.sdk.lynxed.linphone_wrapper.LinphoneService
import com.bravoto.sdk.lynxed.messages.DoorManager
import com.bravoto.sdk.lynxed.messages.PairStatusManager
import com.bravoto.sdk.lynxed.messages.PairStatusManager.Status
import com.bravoto.sdk.lynxed.model.PanelInfo
import com.bravoto.sdk.lynxed.model.PanelRelay
import com.bravoto.sdk.lynxed.util.ProcessDispatcher
import com.bravoto.sdk.model.AuthorizationParams
import com.bravoto.sdk.model.License
import com.bravoto.sdk.model.MensamaticInstallationObject
import com.bravoto.sdk.model.PushConfirmObject
import com.bravoto.sdk.model.ValidateError
import com.bravoto.sdk.model.ValidateResult
import com.bravoto.sdk.util.AsynchronousExecution
import com.bravoto.sdk.util.NetworkHelper
import com.bravoto.sdk.util.NetworkHelper.Companion.checkNetworkConnection
import com.bravoto.sdk.util.*
import com.bravoto.sdk.util.SingletonHolder
import com.bravoto.sdk.vpn.ConfigDownloader
import com.bravoto.sdk.vpn.VPNManager
import com.bravoto.sdk.vpn.VpnHelper.Companion.getVPNip
import com.bravoto.sdk.vpn.strongswan.logic.VpnStateService
import com.google.firebase.messaging.RemoteMessage
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.net.UnknownHostException
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import org.json.JSONException
import org.linphone.core.LinphoneCall
import org.linphone.core.LinphoneCallParams
import org.linphone.core.LinphoneCoreException

/**
 * Instances come only from the companion, which hands the private constructor to SingletonHolder.
 * The context stays internal so that the nested helper classes can reach it through their manager
 * reference.
 */
class BravotoSDKManager private constructor(internal val context: Context) {

    //region Classes
    class EmptyResponseCallback : APIResponseSimpleCallback {
        override fun onResponse(success: Boolean, errorMessage: String?) {}
    }

    /**
     * Adapts a completion lambda and an optional failure lambda to ConfigDownloader.Listener. When
     * failure is null, a download error is dropped and the caller hears nothing.
     */
    class DownloadListener(private val completion: () -> Unit,
                           private val failure: ((Error) -> Unit)?) : ConfigDownloader.Listener {
        override fun downloadSuccess() {
            completion()
        }

        override fun downloadError(error: Error) {
            failure?.invoke(error)
        }
    }

    /**
     * Acts as a no-argument function. Invoking it asks CallManager to download the caller image;
     * the bitmap reaches completion through FileTransferListener and errors reach failure through
     * FailureListener. takeSnapShot runs it directly, and downloadCallerImage runs it as a
     * background process.
     */
    class DownloadCallerImageAction(private val manager: BravotoSDKManager,
                                    val completion: (Bitmap) -> Unit,
                                    val failure: ((Error) -> Unit)?) : () -> Unit {
        override fun invoke() {
            val callManager = CallManager.getInstance(manager.context)
            callManager.downloadCallerImage(FileTransferListener(this), FailureListener(this))
        }
    }

    /**
     * Takes the pairing status as Any? and decides success from it. If the device was paired
     * before, both Paired and EmptyResponse count as success; otherwise only Paired does. For
     * example, with wasPaired false and r = EmptyResponse, pairingFailed receives "EmptyResponse".
     * A result that is not a Status gives pairingFailed(null).
     */
    class PairingResultHandler(private val action: PairingAction, private val wasPaired: Boolean) : (Any?) -> Unit {

        override fun invoke(r: Any?) {

            if (wasPaired) {
                if (r != Status.Paired && r != Status.EmptyResponse) {
                    action.pairingListener?.pairingFailed((r as? Status)?.name)
                } else {
                    SharedPreferencesManager(action.manager.context).isPaired = true
                    action.pairingListener?.pairingSucceeded()
                }
            } else {
                if (r == Status.Paired) {
                    SharedPreferencesManager(action.manager.context).isPaired = true
                    action.pairingListener?.pairingSucceeded()
                } else {
                    action.pairingListener?.pairingFailed((r as? Status)?.name)
                }
            }

            // The flag is cleared on both outcomes, so a later doPairing call without force is no
            // longer ignored.
            action.manager.pairing = false
        }

    }

    /**
     * Returns the Status that PairingResultHandler will judge. InvalidVPN comes back when no VPN
     * address is available or when modifyLinphoneRC reports false; otherwise the panel's answer is
     * returned.
     */
    class PairingStatusRequest(private val action: PairingAction) : () -> (Status) {

        override fun invoke(): Status {
            val address = getVPNip()
            if (address != null) {

                val preferenceManager = SharedPreferencesManager(action.manager.context)

                val oldVpnIp = preferenceManager.vpnIp
                if (oldVpnIp == null || oldVpnIp != address.hostAddress) {
                    val changed = action.manager.modifyLinphoneRC(address.hostAddress)
                    if (!changed) {
                        return Status.InvalidVPN
                    }
                }

                // The address is stored before PairStatusManager is built, because its second
                // argument reads vpnIp back with !!.
                preferenceManager.vpnIp = address.hostAddress

                // Every value here is force-unwrapped, including the companion's mensamaticAppId.
                // Any of them still null throws NullPointerException, so they must be set before
                // pairing starts.
                val pairStatusManager = PairStatusManager(
                        preferenceManager.desKey!!,
                        preferenceManager.vpnIp!!,
                        preferenceManager.vivoUser!!,
                        preferenceManager.vivoPassword!!,
                        preferenceManager.deviceName!!,
                        preferenceManager.hardwareId!!,
                        mensamaticAppId!!)

                // The status is requested from the stored rlynxIp, and VIDEO is passed as the
                // capability whatever the stored license says.
                return pairStatusManager.requestPairStatus(preferenceManager.rlynxIp!!, TypeCapability.VIDEO)
            }

            return Status.InvalidVPN
        }

    }

    /**
     * Wraps both error forms into an Error whose cause is DownloadCallerImageException. The string
     * form becomes the message directly, and the exception form uses its toString().
     */
    class FailureListener(private val action: DownloadCallerImageAction) : CallManager.Listener.Failure {

        override fun onError(string: String) {
            action.failure?.invoke(Error(string, DownloadCallerImageException()))
        }

        override fun onError(e: Exception) {
            action.failure?.invoke(Error(e.toString(), DownloadCallerImageException()))
            // Only the exception form is logged, under the FILETRANSFER tag.
            Log.w("FILETRANSFER", e)
        }

    }

    class FileTransferListener(private val action: DownloadCallerImageAction) : CallManager.Listener.FileTransfer {

        override fun downloadBitmap(bitmap: Bitmap) {
            // The bitmap goes straight to the caller's completion, on whatever thread CallManager
            // calls back on.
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

        /**
         * LinphoneService calls this for every call state. The app listener always gets
         * callStateChanged first, and then the state decides the extra calls below. A null app
         * listener turns those calls into no-ops through the safe calls.
         */
        override fun onCallStateChanged(call: LinphoneCall?, state: LinphoneCall.State?, message: String?) {

            manager.bravotoLinphoneGuiListener?.callStateChanged()

            if (state == LinphoneCall.State.IncomingReceived) {

                // CallManager handles the incoming call before any app callback. If the app is
                // waiting to accept a second call and the stored license capability is VIDEO, the
                // video is replaced and the waiting flag is reset.
                CallManager.getInstance(manager.context).manageCall()
                if (manager.bravotoLinphoneGuiListener?.isAcceptingSecondCall() == true) {
                    if (SharedPreferencesManager(manager.context).license?.typeCapability == TypeCapability.VIDEO) {
                        manager.bravotoLinphoneGuiListener?.replaceVideo()
                        manager.bravotoLinphoneGuiListener?.setAcceptingSecondCall(false)
                    }
                }

                if (call != null) {
                    val caller = Caller()
                    caller.name = call.remoteAddress.displayName

                    // Any name containing "GUARDIAN" in any case is treated as a PMU; a caller
                    // without a display name is a panel. After this line the shown name becomes a
                    // fixed label, not the remote one.
                    caller.type = if (caller.name?.toUpperCase()?.contains("GUARDIAN") == true) Caller.Type.PMU else Caller.Type.Panel
                    caller.address = call.remoteAddress.asString()
                    caller.name = if (caller.type == Caller.Type.PMU) {
                        "Guardian"
                    } else {
                        "Panel"
                    }

                    // Handler() binds to the Looper of the thread that runs this callback, and it
                    // throws if that thread has none. The caller name and door-button state are
                    // posted there instead of set inline.
                    Handler().post {
                        manager.bravotoLinphoneGuiListener?.setCallerName(caller.name ?: "")
                        // PMU callers get door opening disabled and panel callers get it enabled.
                        // Any other Caller.Type leaves the door state as it was.
                        when (caller.type) {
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

                // Microphone gain follows the audio route at the moment the streams start. With
                // the speaker on, the stored microHandsFree value is used; otherwise microHeadset
                // is used.
                val gain: Float = if (CallManager.getInstance(manager.context).isSpeakerPhoneOn) {
                    SharedPreferencesManager(manager.context).microHandsFree
                } else {
                    SharedPreferencesManager(manager.context).microHeadset
                }

                LinphoneManager.getInstance()?.linphoneCore?.microphoneGain = gain
                // Going through the pushToTalkEnabled setter forwards the stored push-to-talk
                // choice to CallManager each time streams start.
                manager.pushToTalkEnabled = SharedPreferencesManager(manager.context).isPushToTalk

                manager.bravotoLinphoneGuiListener?.streamsRunning()
            } else if (state == LinphoneCall.State.CallEnd ||
                    state == LinphoneCall.State.Error) {
                // A normal end and an error end are reported the same way, as callEnded.
                manager.bravotoLinphoneGuiListener?.callEnded()
            }

            Log.d("Linphone Call State", state.toString())
        }
    }

    /**
     * Forwards license check results to the optional listener. A null listener makes the check
     * silent.
     */
    class LicenseCallback(private val listener: BravotoSDKManagerCheckListener?) : LicenseManagerVerifyCallback {

        override fun onSuccess(result: VerifyResult) {
            listener?.onSuccess(result)
        }

        override fun onError(error: VerifyError) {
            listener?.onError(error)
        }
    }

    /**
     * Runs the delayed license check from the init block. It returns without checking, and without
     * rescheduling, when the app is in the background or offline. Success is only logged, while an
     * error is also broadcast through sendBroadcastWithLicenseVerifyError.
     */
    private class VerifyLicense(private val bravotoApp: BravotoApp, private val context: Context) : Runnable {

        override fun run() {

            if (bravotoApp.isBackground() || !checkNetworkConnection(bravotoApp)) {
                return
            }

            // The params are built from four stored values without the pairing flag, unlike
            // checkLicense, which passes a fifth argument.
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
                    Log.d("TAG", error.detail ?: "")
                    sendBroadcastWithLicenseVerifyError(context, error)
                }
            })
        }
    }

    /**
     * Starts LinphoneService only when it is not already ready, so a second start is avoided.
     */
    private class StartService(private val context: Context) : Runnable {
        override fun run() {
            if (!LinphoneService.isReady())
                LinphoneService.startService(context)
        }
    }

    //endregion

    //region Variables

    /**
     * Setting it tells the panel of the current call whether push-to-talk is on.
     */
    var pushToTalkEnabled = false
        set(value) {
            field = value
            CallManager.getInstance(context).setPushToTalkEnabled(value)
        }
    /**
     * There is one GuiListener per manager. Both loadListeners and the bravotoLinphoneGuiListener
     * setter register this same object with LinphoneService.
     */
    private val linphoneGuiListener = GuiListener(this)

    //endregion

    //region Constructor

    init {

        // Handler() uses the constructing thread's Looper, so the instance has to be first
        // requested on a thread that has one, such as the main thread.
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

        // When offline, this returns without calling the listener, so the caller gets neither
        // onSuccess nor onError.
        if (!checkNetworkConnection(context)) return

        // The current pairing flag is sent as the fifth parameter. The periodic VerifyLicense
        // check does not send it.
        val request = CheckRequest(VerifyLicenseParams(
                SharedPreferencesManager(context).mobileToken,
                SharedPreferencesManager(context).vpnInstallation,
                SharedPreferencesManager(context).vpnBlock,
                SharedPreferencesManager(context).vpnHomeNumber,
                pairing))

        LicenseManager.getInstance(context).checkLicense(request, LicenseCallback(listener))
    }

    /**
     * It will download the configuration.
     */
    @Throws(NoInstallationIdException::class, NoBlockException::class)
    @JvmOverloads
    fun startDownloadingConfig(completion: () -> Unit, failure: ((Error) -> Unit)? = null) {
        // Runs the download with DownloadListener, so success calls completion and a download
        // error calls failure when one was given.
        ConfigDownloader(context, DownloadListener(completion, failure)).startDownloadConfig()
    }

    /**
     * It will do the pairing of the device in case it's needed. If the device was already paired, the GUI listener
     * is notified through alreadyPaired instead.
     */
    @JvmOverloads
    fun doPairing(force: Boolean = false) {

        // Repeated calls while a pairing is running are ignored unless force is true.
        if (pairing && !force) return
        pairing = true

        val wasPaired = SharedPreferencesManager(context).isPaired
        // An already paired device is not paired again unless forced. The flag is cleared at once
        // and the app listener's alreadyPaired is called, which by default does nothing.
        if (wasPaired && !force) {
            pairing = false
            if (bravotoLinphoneGuiListener != null) {
                bravotoLinphoneGuiListener!!.alreadyPaired()
            }//Cannot pair twice
        } else {
            // Each argument gets its own PairingAction(this) rather than the instance that
            // executes. The handler reports through the pairingListener of its own instance. With
            // force true on a paired device, wasPaired stays true, so EmptyResponse also counts as
            // success.
            PairingAction(this).execute(PairingStatusRequest(PairingAction(this)),
                    PairingResultHandler(PairingAction(this), wasPaired))
        }
    }

    /**
     * As it's said in the name it loads the linphone listeners. It starts the wrapper of linphone.
     */
    @JvmOverloads
    fun loadListeners(bravotoLinphoneGuiListener: BravotoSDKManagerLinphoneGuiListener, activity: Activity? = null) {

        // Assigning through the property setter already registers the GuiListener with
        // LinphoneService.instance(). The readiness checks below only add a second registration.
        this.bravotoLinphoneGuiListener = bravotoLinphoneGuiListener

        addPermissions(activity?.applicationContext)

        // If the service is not ready yet, the registration is retried once 5 s later. It is
        // skipped if the service is still not ready then.
        if (LinphoneService.isReady()) {
            LinphoneService.instance().setGuiListener(linphoneGuiListener)
        } else {
            Handler().postDelayed({ if (LinphoneService.isReady()) LinphoneService.instance().setGuiListener(linphoneGuiListener) }, 5000)
        }
    }

    /**
     * It calls the PMU system. It works as if a PMU intercom calls it.
     */
    @JvmOverloads
    fun callPMU(completion: () -> Unit, failure: ((Error) -> Unit)? = null) {
        // The config is downloaded first, and the PMU call request is sent only on download
        // success. An API failure gives failure an empty Error, and a download error goes to
        // failure unchanged.
        ConfigDownloader(context, DownloadListener({ SDKAPIInteractor.callPMU(context, { success, _ -> if (success) completion() else failure?.invoke(Error()) }) }, failure)).startDownloadConfig()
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
        // CallManager does the answering and calls completion or failure itself.
        callManager.answerCall(context, completion, failure)
    }

    /**
     * It calls the panel system. This works as if an apartment intercom call.
     */
    fun callPanel() {
            // The stored license and its typeCapability are force-unwrapped, so calling this
            // without a license throws NullPointerException. The destination passed is the literal
            // "panel".
            CallManager.getInstance(context).doCall("panel", SharedPreferencesManager(context).license!!.typeCapability!!)
    }

    /**
     * The GUI listener is removed from a ready service before the early return, so it is detached
     * even when no app listener was set. After that, the app listener is cleared through its
     * setter, which detaches once more.
     */
    fun destroy() {

        if (LinphoneService.isReady()) LinphoneService.instance().setGuiListener(null)
        if (context == null || (bravotoLinphoneGuiListener == null)) return

        removePermissions(context)

        if (LinphoneService.isReady()) LinphoneService.instance().setGuiListener(null)
        bravotoLinphoneGuiListener = null
    }

    /**
     * It will open the doors for the panel system. This works only if a panel call was received or was answered.
     */
    fun openPanelDoors(completion: (Bitmap) -> Unit, failure: ((Error) -> Unit)?) {
        // Sends the door-open request first, then takes a snapshot. The caller image is downloaded
        // only if the snapshot succeeds. Otherwise failure is called.
        CallManager.getInstance(context).sendIdToOpenDoors(TypeCapability.VIDEO)
        // Marks the presenter as taking a snapshot before the snapshot is requested.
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

        // Follows the same two-step pattern as callPMU: the config is downloaded, and then the
        // join request is sent for the given address.
        ConfigDownloader(context, DownloadListener({ SDKAPIInteractor.joinGroupCall(context, address, { success, _ -> if (success) completion() else failure?.invoke(Error()) }) }, failure)).startDownloadConfig()

    }

    /**
     * This will be called when you refuse a call.
     */
    @JvmOverloads
    fun refuseCall(completion: () -> Unit, failure: ((Error) -> Unit)? = null) {

        // No config download happens first. The API's error message is dropped, and failure
        // receives an empty Error.
        SDKAPIInteractor.refuseCall(context, { success, _ -> if (success) completion() else failure?.invoke(Error()) })
    }

    /**
     * This function will start the camera from bravoto.
     */
    fun startVideoDevice() {
        // The start request's outcome is ignored through EmptyResponseCallback.
        SDKAPIInteractor.startVideoDevice(context, EmptyResponseCallback())
    }

    /**
     * This function will send a request to dial a group call.
     */
    @JvmOverloads
    fun dialGroup(address: String, completion: (CallInfo?) -> Unit, failure: ((Error) -> Unit)? = null) {

        // callInfo is passed as it arrives, so completion can receive null even when success is
        // true.
        SDKAPIInteractor.dialGroup(context, address, { success, callInfo, _ -> if (success) completion(callInfo) else failure?.invoke(Error()) })
    }

    fun requestIdToJoinGroup(): UInt? {
        // Returns the last ID collected by SDKAPIInteractor, converted with toUInt, or null when
        // none is held. For example, an array holding 3 and then 7 gives 7u.
        return if (SDKAPIInteractor.linphoneIDArray.isEmpty()) null else SDKAPIInteractor.linphoneIDArray.last().toUInt()
    }

    fun requestBlocks(): BlockInfo? {
        // Returns only the first block held by SDKAPIInteractor, or null when there is none.
        return SDKAPIInteractor.blockArray.firstOrNull()
    }

    /**
     * Returns the number of apartments of the selected home.
     */
    fun requestNumberOfPanels(): UInt? {
        // Returns null when no home is selected.
        return SDKAPIInteractor.selectedHomeInfo?.numberOfApartments
    }

    //endregion

    //region Private functions

    /**
     * The runtime permissions that calls need (microphone, storage) are asked by the screens
     * (BravotoVPNActivity, BravotoDTMFActivity), so there is nothing to add or remove here.
     */
    private fun addPermissions(context: Context?) {}

    private fun removePermissions(context: Context) {}

    private fun setTakingSnapshot(b: Boolean) {
        // The flag lives on the shared Linphone presenter, not on this manager.
        Linphone.getInstance().presenter.isTakingSnapshot = b
    }

    private fun takeSnapShot(action: DownloadCallerImageAction) {

        val callManager = CallManager.getInstance(context)
        // The callback fires with the snapshot outcome. Only true starts the caller image
        // download; false reaches the failure callback.
        callManager.takeSnapShot { snapShotTaken: Boolean ->

            Log.i("callManager.takeSnapShot", "launched action, completion=${action.completion}")

            if (snapShotTaken) {
                action.invoke()
            } else {
                action.failure?.invoke(Error())
            }
        }
    }

    //endregion

    //region Facade



    private fun canPerformPairedMethod(): Boolean {
        // Paired-only methods need both the stored isPaired flag and a CONNECTED state in
        // BravotoApp.VPNStatus.
        return isPaired && vpnStatus() == VpnStateService.State.CONNECTED
    }

    /**
     * Reads and writes go to LynxedManager; nothing is stored in this class.
     */
    var customDeviceName: String?
        get() = LynxedManager.getInstance(context).customDeviceName
        set(value) {
            LynxedManager.getInstance(context).customDeviceName = value
        }

    var notificationsListener: BravotoSDKManagerNotificationsListener? = null

    val isPaired: Boolean
        get() = SharedPreferencesManager(context).isPaired

    /**
     * Acts only when data is null and the app has flagged an updated configuration. The flag is
     * cleared before the reload, so one update causes one Linphone core reload.
     */
    fun applyConfiguration(data: Bundle?) {
        if (data == null) {
            val app = BravotoApp.getContext() as BravotoApp
            if (app.isConfigurationUpdated) {
                app.isConfigurationUpdated = false
                reloadLinphoneCore()
            }
        }
    }

    fun updateConfigurationValues() {
        SharedPreferencesManager(context).updateValues()
    }

    fun arePushNotificationsEnabled(): Boolean {
        return LynxedManager.getInstance(context).arePushNotificationsEnabled()
    }

    /**
     * The checks use safe calls that let null through. A null mensamaticAppId gives null == false,
     * which is false, so registration goes on, while an empty one returns. Likewise a blank auth
     * token returns and a null one does not.
     */
    fun registerPushToken(token: String?) {
        if (mensamaticAppId?.isNotEmpty() == false) return
        if (mensamaticAuthToken?.trim()?.isEmpty() == true) return

        // The device name falls back to "test", and the hardware ID falls back to the push token
        // itself.
        val deviceName = SharedPreferencesManager(context).deviceName ?: "test"
        val hardwareId = SharedPreferencesManager(context).hardwareId ?: token
        val deviceId = SharedPreferencesManager(context).deviceId

        val mensamatic = MensamaticInstallationObject(
            deviceId,
            token,
            "0",
            mensamaticAppId,
            hardwareId,
            deviceName
        )

        // A stored deviceId updates the existing Mensamatic device and then stores only the token.
        // Without one, a new device is registered, and the returned customerId is stored as
        // deviceId together with the token and hardware ID.
        if (deviceId != null) {
            LynxedManager.getInstance(context).updateMensamaticDevice(deviceId, mensamatic, {
                Log.d("Mensamatic registration", "Success")
                SharedPreferencesManager(context).tokenId = token
            }, RegisterPushTokenErrorLogger)
        } else {
            LynxedManager.getInstance(context).registerMensamaticDevice(mensamatic, { customerId ->
                Log.d("Mensamatic registration", "Success")
                SharedPreferencesManager(context).apply {
                    tokenId = token
                    this.hardwareId = hardwareId
                    this.deviceId = customerId
                }
            }, RegisterPushTokenErrorLogger)
        }
    }

    /**
     * Notifications are ignored until the device is paired. Parsing the payload can throw
     * JSONException, which is logged and stops all further handling.
     */
    fun handleNotification(remoteMessage: RemoteMessage) {
        if (!isPaired) return
        try {
            val notification = NotificationObject.newInstance(
                remoteMessage.data,
                Date())
            // Receipt is confirmed to the server before any ringing or busy-mode decision, so busy
            // mode still confirms.
            MensamaticAPIInteractor(context)
                .confirmReception(PushConfirmObject(notification.id), HandleNotificationCallback())
            // Any ringing in progress is stopped first. Only an incoming call that is not in busy
            // mode starts ringing again.
            if (isLinphoneInstanciated) {
                stopRinging()
            }
            if (notification.category == NotificationObject.Category.INCOMING_CALL) {
                // In busy mode, an incoming call returns here, before the notifications are
                // cleared and before anything is shown or broadcast.
                if (SharedPreferencesManager(context).isBusyMode) {
                    return
                }
                if (isLinphoneInstanciated) {
                    startRinging()
                }
            }
            // All earlier notifications are removed before the new one is shown or broadcast.
            NotificationHelper.removeAllNotifications(context)

            val app = BravotoApp.getContext() as BravotoApp
            // In the background, the notification is shown in the system tray; in the foreground,
            // it is broadcast to the app's receiver instead.
            if (app.isBackground()) {
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                if (!pm.isScreenOn) {
                    // Both wake locks are acquired with a 4000 ms timeout, so they release
                    // themselves. They are taken only when the screen is off.
                    val wl = pm.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "MessagingLock")
                    wl.acquire(4000)
                    val cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CPULock")
                    cpuLock.acquire(4000)
                }
                when (notification.category) {
                    NotificationObject.Category.INCOMING_CALL -> if (!SharedPreferencesManager(context).isBusyMode) {
                        NotificationHelper.showIncomingCallNotification(context, notification)
                        NotificationHelper.addNotification(notification)
                    }
                    NotificationObject.Category.MISSED_CALL -> NotificationHelper.showMissCallNotification(context)
                    NotificationObject.Category.END_CALL -> NotificationHelper.showCallNotification(context, notification)
                    else -> {}
                }
            }
            else {
                // The parsed notification travels as a Bundle under NOTIFICATION_KEY in a
                // broadcast with the receiver's ACTION.
                val intent = Intent(NotificationsObjectReceiver.ACTION).also {
                    it.putExtra(NotificationObject.NOTIFICATION_KEY, notification.toBundle())
                }
                context.sendBroadcast(intent)
            }
        } catch (e: JSONException) {
            Log.w("NOTIFICATIONS", e)
        }
    }

    val isPushRegistered: Boolean
        get() = LynxedManager.getInstance(context).isPushRegistered()

    /**
     * Reads the state kept statically on BravotoApp rather than asking VPNManager.
     */
    fun vpnStatus(): VpnStateService.State {
        return BravotoApp.VPNStatus
    }

    fun startVPNConnection() {
        VPNManager.getInstance(context).startConnection()
    }

    fun stopVPNConnection() {
        VPNManager.getInstance(context).stopConnection()
    }

    /**
     * When offline, failure gets the unavailable_network text and a NoNetworkException, and no
     * download starts. Otherwise the pairing zip at the URL is downloaded, and the result is
     * reported through DownloadListener.
     */
    fun linkWithUrl(url: String, completion: () -> Unit, failure: ((Error) -> Unit)?) {
        if(NetworkHelper.checkNetworkConnection(context)) {
            ConfigDownloader(context, DownloadListener(completion, failure)).downloadPairingZipFile(url)
        } else {
            failure?.invoke(Error(context.getString(R.string.unavailable_network), NoNetworkException()))
        }
    }

    /**
     * Cancels a running pairing process, stops a connected VPN and marks the app as unlinked. VPN
     * data, preferences and certificates are cleared only when shouldClearVPNData is set. The
     * Linphone service is stopped when it is ready.
     */
    fun unlinkDevice() {
        if (pairing) {
            BravotoApp.pairingProcess?.cancel(true)
        }
        val app = BravotoApp.getContext() as BravotoApp
        if (app.vpnStatus == VpnStateService.State.CONNECTED) {
            stopVPNConnection()
        }
        app.isUnlinked = true
        if (SharedPreferencesManager(context).shouldClearVPNData) {
            VPNManager.getInstance(context).removeConnection()
            SharedPreferencesManager(context).clearData()
            KeyChainManager.getInstance(context).reloadCertificates()
        }
        if (LinphoneService.isReady()) {
            context.stopService(Intent(Intent.ACTION_MAIN).setClass(context, LinphoneService::class.java))
        }
    }

    fun performPairing(pairingListener: BravotoSDKManagerPairingListener?) {
        // Pairing starts 100 ms later on the calling thread's Looper, through
        // BravotoSDKManagerPerformPairingRunnable.
        Handler().postDelayed(BravotoSDKManagerPerformPairingRunnable(this, pairingListener), 100)
    }

    /**
     * Unlike DownloadListener, this listener also handles the zip result. A non-null string from
     * unzip is returned as an Error and completion is not called; null calls completion and
     * returns null.
     */
    private class LinkWithUrlListener(val completion: () -> Unit, val failure: ((Error) -> Unit)?) : ConfigDownloader.Listener {
        override fun downloadSuccess() {
            completion()
        }

        override fun downloadError(error: Error) {
            failure?.invoke(error)
        }

        override fun zipFileDownloaded(zipFilePath: String): Error? {
            unzipConfigFile(zipFilePath)?.also {
                return Error(it)
            }
            completion()
            return null

        }

        override fun failedWithException(zipException: NotDownloadedZipException) {
            failure?.invoke(Error(zipException.message?:"", zipException))
        }

        override fun failedWithMessage(message: String?) {
            failure?.invoke(Error(message?:""))
        }

        private fun unzipConfigFile(configFilePath: String): String? {
            val configFileExtractor = ConfigFileExtractor(configFilePath)
            return configFileExtractor.unzip()
        }
    }

    /**
     * doPairing sets this flag and PairingResultHandler clears it. checkLicense and unlinkDevice
     * read it. It is internal so the nested pairing classes can write it.
     */
    internal var pairing = false

    internal fun modifyLinphoneRC(ipAddress: String): Boolean {
        val conf: String? = LinphoneManager.getInstance()?.linphoneConfigFile
        if(conf != null) {
            val fileTmp = conf + "_temp"
            var reader: BufferedReader? = null
            var writeFile: BufferedWriter? = null
            try {
                reader = BufferedReader(FileReader(conf))
                writeFile = BufferedWriter(FileWriter(fileTmp))
                var natAddress: String? = null
                // All lines are read into memory before any line is written.
                val lineas = reader.lineSequence().toList()
                for (linea in lineas) {
                    natAddress = linea
                    // This is a prefix match, so any line whose key begins with nat_address is
                    // replaced by the whole nat_address entry.
                    if (linea.startsWith("nat_address")) {
                        natAddress = "nat_address=$ipAddress"
                    }
                    writeFile.write("$natAddress\n")
                }
            } catch (e: Exception) {
                Log.e("BravotoSDKManager", e.message, e)
            } finally {
                // Each stream is closed in its own try, so an IOException while closing the reader
                // does not stop the writer from closing.
                try {
                    reader?.close()
                } catch (ex: IOException) {
                    Log.e("BravotoSDKManager", "Error al cerrar el fichero de lectura", ex)
                }
                try {
                    writeFile?.close()
                } catch (ex: IOException) {
                    Log.e("BravotoSDKManager", "Error al cerrar el fichero de salida", ex)
                }
            }
            val fichero = File(conf)
            fichero.delete()
            File(fileTmp).renameTo(fichero)
        }
        try {
            // The core reads the rewritten file only when it is reinitialized here. A
            // LinphoneCoreException is only logged.
            if (isLinphoneInstanciated) {
                LinphoneManager.getInstance()?.initLiblinphone(context)
            }
        } catch (e: LinphoneCoreException ) {
            Log.e(e.message, e.toString())
        }
        return true
    }

    /* LYNXED METHODS */

    fun doorPanels(completion: (Array<PanelInfo>) -> Unit, failure: ((Error) -> Unit)?) {
        // When not paired, or when the VPN is disconnected, failure gets the
        // keep_alive_pair_off_error_title text and a PairingStatusException.
        if(canPerformPairedMethod()) {
            if (vpnStatus() == VpnStateService.State.CONNECTED) {
                LynxedManager.getInstance(context).doorPanels(completion, failure)
            } else {
                failure?.invoke(Error(context.getString(R.string.keep_alive_pair_off_error_title), PairingStatusException()))
            }
        } else {
            failure?.invoke(Error(context.getString(R.string.keep_alive_pair_off_error_title), PairingStatusException()))
        }
    }

    /**
     * When not paired, failure gets a PairingStatusException. Otherwise the relays of the current
     * panel come from LynxedManager.
     */
    fun relaysFromCurrentPanel(completion: (Array<PanelRelay>) -> Unit, failure: ((Error) -> Unit)?) {
        if(canPerformPairedMethod()) {
            if (vpnStatus() == VpnStateService.State.CONNECTED) {
                LynxedManager.getInstance(context).relaysFromCurrentPanel(completion, failure)
            }
        } else {
            failure?.invoke(Error(context.getString(R.string.keep_alive_pair_off_error_title), PairingStatusException()))
        }
    }

    /**
     * Not being paired gives a PairingStatusException, and a disconnected VPN gives a
     * VPNDisconnectedException with the vpn_error_notavailable text.
     */
    fun relaysFromPanelInfo(panelInfo: PanelInfo, completion: (Array<PanelRelay>) -> Unit, failure: ((Error) -> Unit)?) {
        if(canPerformPairedMethod()) {
            if (vpnStatus() == VpnStateService.State.CONNECTED) {
                LynxedManager.getInstance(context).relaysFromPanelInfo(panelInfo, completion, failure)
            } else {
                failure?.invoke(Error(context.getString(R.string.vpn_error_notavailable), VPNDisconnectedException()))
            }
        } else {
            failure?.invoke(Error(context.getString(R.string.keep_alive_pair_off_error_title), PairingStatusException()))
        }

    }

    /**
     * Uses the same pairing and VPN checks as relaysFromPanelInfo before asking LynxedManager to
     * open the relay's door.
     */
    fun openDoorWithPanelRelay(panelRelay: PanelRelay, completion: () -> Unit, failure: ((Error) -> Unit)?) {
        if(canPerformPairedMethod()) {
            if (vpnStatus() == VpnStateService.State.CONNECTED) {
                LynxedManager.getInstance(context).openDoorWithPanelRelay(panelRelay, completion, failure)
            } else {
                failure?.invoke(Error(context.getString(R.string.vpn_error_notavailable), VPNDisconnectedException()))
            }
        } else {
            failure?.invoke(Error(context.getString(R.string.keep_alive_pair_off_error_title), PairingStatusException()))
        }
    }

    /* OPEN DOOR METHODS */
    fun getRelays(panelInfo: PanelInfo): List<PanelRelay> {
        // These three calls answer synchronously and do not check pairing or VPN state first.
        return getDoorManagerInstance().getRelays(panelInfo)
    }

    fun getPanels(): List<PanelInfo> {
        return getDoorManagerInstance().getPanels()
    }

    fun openDoor(panelRelay: PanelRelay): Boolean {
        return getDoorManagerInstance().openDoor(panelRelay)
    }

    private fun getDoorManagerInstance(): DoorManager {
        // A new DoorManager is built on each call from the stored DES key and vivo IP, with an
        // empty string for any missing value.
        return DoorManager(deskey ?: "", vivoIp ?: "")
    }

    /* LICENSE MANAGEMENT METHODS*/

    interface BravotoSDKManagerLicenseListener {
        fun onSuccess(result: ValidateResult)
        fun onError(error: ValidateError)
    }

    /**
     * This property and those below read through to LicenseManager on each access; nothing is
     * cached here.
     */
    val isLicenseValidated: Boolean
        get() = LicenseManager.getInstance(context).getValidated()

    val isLicenseVerified: Boolean
        get() = LicenseManager.getInstance(context).getVerified()

    val licenseExpiration: Date?
        get() = LicenseManager.getInstance(context).getExpiration()

    val licenseCode: String?
        get() = LicenseManager.getInstance(context).getLicenseCode()

    val licenseTelephone: String?
        get() = LicenseManager.getInstance(context).getTelephone()

    val licenseEmail: String?
        get() = LicenseManager.getInstance(context).getEmail()

    val licenseFirstName: String?
        get() = LicenseManager.getInstance(context).getFirstname()

    val licenseLastName: String?
        get() = LicenseManager.getInstance(context).getLastname()

    val licenseCountry: String?
        get() = LicenseManager.getInstance(context).getCountry()

    val license: License?
        get() = LicenseManager.getInstance(context).getLicense()

    fun invalidateLicense() {
        LicenseManager.getInstance(context).invalidate()
    }

    /**
     * Order matters: an existing pairing is undone, the license data and every stored preference
     * are wiped, and only then is authorization started. A failed authorization therefore leaves
     * the device both unlicensed and unpaired.
     */
    fun validateLicense(params: AuthorizationParams, listener: BravotoSDKManagerLicenseListener?) {
        if (isPaired) {
            unlinkDevice()
        }
        LicenseManager.getInstance(context).run {
            removeLicenseData()
        }
        SharedPreferencesManager(context).clearData()
        LicenseManager.getInstance(context).authorize(
            params,
            BravotoSDKManagerLicenseAuthorizationCallback(listener)
        )
    }


    interface LicenseVerifyCallback {
        fun onError(error: VerifyError)
        fun onVerifySuccess(verifyResult: VerifyResult)
    }

    /**
     * Throws a plain Exception when any of the four checked fields is blank. Fields that are null
     * pass the check. For example, mobileToken "  " throws, while mobileToken null does not.
     */
    fun verifyLicense(verifyLicenseParams: VerifyLicenseParams, callback: LicenseVerifyCallback) {
        if(failVerifyParams(verifyLicenseParams)) {
            throw Exception("All parameters of ValidateLicenseParams are required")
        }
        LicenseManager.getInstance(context).checkLicense(CheckRequest(verifyLicenseParams), BravotoSDKManagerVerifyLicenseCallback(callback))
    }

    /**
     * Maps LicenseManager's onSuccess to onVerifySuccess and passes errors through unchanged.
     */
    private class VerifyLicenseCallbackAdapter(val callback: LicenseVerifyCallback) : LicenseManager.LicenseManagerVerifyCallback {
        override fun onError(error: VerifyError) {
            callback.onError(error)
        }

        override fun onSuccess(result: VerifyResult) {
            callback.onVerifySuccess(result)
        }

    }

    /**
     * Returns true at the first field that is non-null but blank after trimming, checked in the
     * order mobile token, apartment number, building, installation number.
     */
    private fun failVerifyParams(params: VerifyLicenseParams): Boolean {
        return if (params.mobileToken?.trim()?.isEmpty() == true) {
            true
        } else if(params.apartmentNumber?.trim()?.isEmpty() == true) {
            true
        } else if(params.building?.trim()?.isEmpty() == true) {
            true
        } else params.installationNumber?.trim()?.isEmpty() == true

    }

    interface BravotoSDKManagerCheckListener {
        fun onSuccess(result: VerifyResult)
        fun onError(error: VerifyError)
    }

    /* LINPHONE METHODS*/

    interface BravotoSDKManagerLinphoneGuiListener {
        fun callStateChanged()
        fun isAcceptingSecondCall(): Boolean
        fun setAcceptingSecondCall(acceptingSecondCall: Boolean)
        fun streamsRunning()
        fun setCallerName(callerName: String)
        fun replaceVideo()
        fun callConnected()
        fun callEnded()
        fun doorsOpeningEnabled(enableDoorsOpening: Boolean)
        /**
         * Has an empty default body, so implementers may leave it out. doPairing calls it when the
         * device is already paired.
         */
        fun alreadyPaired() {}
    }

    /**
     * Any non-null value registers the single GuiListener, and null removes it. The setter calls
     * LinphoneService.instance() on every assignment.
     */
    var bravotoLinphoneGuiListener: BravotoSDKManagerLinphoneGuiListener? = null
        set(value) {
            field = value
            val linphoneService = LinphoneService.instance()
            when(value){
                null -> linphoneService.setGuiListener(null)
                else -> linphoneService.setGuiListener(linphoneGuiListener)
            }
        }

    /**
     * Destroys the core and then, 100 ms later, starts the service again unless it is already
     * ready.
     */
    fun reloadLinphoneCore() {
        LinphoneManager.getInstance()?.destroyLinphoneCore()
        AsynchronousExecution().postDelayed({
            if (!LinphoneService.isReady()) {
                LinphoneService.startService(context)
            }
        }, 100)
    }

    val isLinphoneInstanciated: Boolean
        get() = LinphoneManager.isInstanced()

    fun routeAudioToReceiver() {
        LinphoneManager.getInstance()?.routeAudioToReceiver()
    }

    fun routeAudioToSpeaker() {
        LinphoneManager.getInstance()?.routeAudioToSpeaker()
    }

    fun setMuteAudio(value: Boolean) {
        LinphoneManager.getInstance()?.setMute(value)
    }

    val isMicMuted: Boolean
        get() = LinphoneManager.getInstance()?.getLinphoneCore()?.isMicMuted ?: false

    /**
     * Mutes at two levels, the system microphone through AudioManager and the Linphone core's
     * microphone.
     */
    fun muteMic(value: Boolean) {
        (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setMicrophoneMute(value)
        LinphoneManager.getInstance()?.getLinphoneCore()?.muteMic(value)
    }

    fun setPlaybackGain(value: Float) {
        LinphoneManager.getInstance()?.getLinphoneCore()?.setPlaybackGain(value)
    }

    fun setMicrophoneGain(value: Float) {
        LinphoneManager.getInstance()?.getLinphoneCore()?.setMicrophoneGain(value)
    }

    /**
     * Reads 0 when there is no LinphoneManager instance, and a write is then dropped.
     */
    var volume: Int
        get() = LinphoneManager.getInstance()?.volume ?: 0
        set(value) {
            LinphoneManager.getInstance()?.volume = value
        }

    /**
     * Each value is passed by setVideoQuality as both download and upload bandwidth. NONE's value
     * is also used as the audio bandwidth.
     */
    enum class Quality(val value: Int) {
        NONE(0), LOW(256), MEDIUM(512), HIGH(1024);
        companion object {
            /**
             * Returns the first constant whose value matches, or null for null or an unknown
             * value. For example, fromValue(512) gives MEDIUM, and fromValue(300) gives null.
             */
            fun fromValue(value: Int?): Quality? {
                try {
                    Quality.values().forEach {
                        if (it.value == value) {
                            return it
                        }
                    }
                } catch (e : Exception) {
                    // ignored
                }
                return null
            }
        }
    }

    /**
     * NONE turns video off and low bandwidth on. Any other quality sets the core's download and
     * upload bandwidth to its value and turns video back on. Audio bandwidth is set from NONE each
     * time, and the call is then updated. The integer result of the update is not checked.
     */
    fun setVideoQuality(quality: Quality): Boolean {
        val params = getCurrentCallParams(context)
        if (params != null) {
            when (quality) {
                Quality.NONE -> {
                    params.setVideoEnabled(false)
                    params.enableLowBandwidth(true)
                }
                else -> {
                    LinphoneManager.getInstance()?.getLinphoneCore()?.setDownloadBandwidth(quality.value)
                    LinphoneManager.getInstance()?.getLinphoneCore()?.setUploadBandwidth(quality.value)
                    params.enableLowBandwidth(false); params.setVideoEnabled(true)
                }
            }
            params.setAudioBandwidth(Quality.NONE)
            updateCallWithParams(params)
        } else {
            return false
        }
        return true
    }

    /**
     * Returns -1 when there is no LinphoneManager or core. Otherwise it returns what updateCall
     * gives for the current call.
     */
    private fun updateCallWithParams(params: BravotoSDKManagerCallParams): Int {
        val call = LinphoneManager.getInstance()?.getLinphoneCore()?.currentCall
        return LinphoneManager.getInstance()?.getLinphoneCore()?.updateCall(call, params.getLinphoneCallParams()) ?: -1
    }


    /**
     * Nothing happens in push-to-talk mode. Otherwise the sensor starts and avoidBackground is set
     * on the app; stopProximitySensorForActivity reverses both.
     */
    fun startProximitySensorForActivity(activity: Activity) {
        if (!SharedPreferencesManager(context).isPushToTalk) {
            LinphoneManager.startProximitySensorForActivity(activity)
            (activity.application as BravotoApp).avoidBackground = true
        }
    }

    fun stopProximitySensorForActivity(activity: Activity) {
        if (!SharedPreferencesManager(context).isPushToTalk) {
            LinphoneManager.stopProximitySensorForActivity(activity)
            (activity.application as BravotoApp).avoidBackground = false
        }
    }

    fun downloadCallerImage(completion: (Bitmap) -> Unit, failure: ((Error) -> Unit)?) {
        // Runs the same action that openPanelDoors uses, but through ProcessDispatcher and with no
        // snapshot first.
        ProcessDispatcher.dispatchBackgroundProcess(
            DownloadCallerImageAction(
                this,
                completion,
                failure
            )
        )
    }

    fun manageCall() {
        CallManager.getInstance(context).manageCall()
    }

    fun updateCall() {
        CallManager.getInstance(context).updateCall()
    }

    fun switchToSecondCall() {
        CallManager.getInstance(context).switchToSecondCall()
    }

    fun hungUpSecondCall() {
        CallManager.getInstance(context).hungUpSecondCall()
    }

    var isSpeakerPhoneOn: Boolean
        get() = CallManager.getInstance(context).isSpeakerPhoneOn
        set(v) {
            CallManager.getInstance(context).isSpeakerPhoneOn = v
        }

    fun setIncomingNotification(notification: NotificationObject) {
        CallManager.getInstance(context).setIncomingNotification(notification)
    }

    fun setIncomingSecondCallNotification(notification: NotificationObject) {
        CallManager.getInstance(context).setIncomingSecondCallNotification(notification)
    }

    val isCurrentCallNull: Boolean
        get() = CallManager.getInstance(context).getCurrentCall() == null

    /**
     * Always returns a wrapper. When there is no current call, the wrapper holds null params and
     * its setters do nothing.
     */
    private fun getCurrentCallParams(contextParam: Context): BravotoSDKManagerCallParams {
        val currentCall = CallManager.getInstance(contextParam).getCurrentCall()
        return BravotoSDKManagerCallParams(currentCall?.currentParams)
    }

    /**
     * Calling toString on a null domain gives the text "null", so with no current call this
     * returns "null" and not an empty string.
     */
    val ipPanel: String
        get() = CallManager.getInstance(context).getCurrentCall()?.remoteAddress?.domain.toString()

    fun answerCall() {
        CallManager.getInstance(context).answerCall()
    }

    /**
     * The hang-up runs 250 ms later on the thread of a new Timer, and every call creates another
     * Timer.
     */
    fun hungup() {
        Timer().schedule(object : TimerTask() {
            override fun run() {
                CallManager.getInstance(context).hungup()
            }
        }, 250)
    }

    fun startRinging() {
        LynxedManager.getInstance(context).startRinging()
    }

    fun stopRinging() {
        LynxedManager.getInstance(context).stopRinging()
    }

    fun setCallListener(listener: BravotoSDKManagerCallListener?) {
        // The listener is wrapped even when it is null, so CallManager always receives an adapter.
        CallManager.getInstance(context).setCallListener(BravotoSDKManagerCallListenerAdapter(listener))
    }

    fun unlinckDeviceByNotification() {

    }

    /**
     * This property and those after it build a new SharedPreferencesManager on every access.
     * Values are read and written directly, with no copy kept in this class.
     */
    var microHeadset: Float
        get() = SharedPreferencesManager(context).microHeadset
        set(volume) {
            SharedPreferencesManager(context).microHeadset = volume
        }

    var microHandsFree: Float
        get() = SharedPreferencesManager(context).microHandsFree
        set(volume) {
            SharedPreferencesManager(context).microHandsFree = volume
        }

    var videoQualityWifi: Int
        get() = SharedPreferencesManager(context).videoQualityWifi
        set(videoQuality) {
            SharedPreferencesManager(context).videoQualityWifi = videoQuality
        }

    var videoQuality3G: Int
        get() = SharedPreferencesManager(context).videoQuality3G
        set(videoQuality) {
            SharedPreferencesManager(context).videoQuality3G = videoQuality
        }

    var isBusyMode: Boolean
        get() = SharedPreferencesManager(context).isBusyMode
        set(enabled) {
            SharedPreferencesManager(context).isBusyMode = enabled
        }

    var isEcoCancellationEnabled: Boolean
        get() = SharedPreferencesManager(context).ecoCancellationEnabled
        set(enabled) {
            SharedPreferencesManager(context).ecoCancellationEnabled = enabled
        }

    var ecoCancellationDelay: Int
        get() = SharedPreferencesManager(context).ecoCancellationDelay
        set(delay) {
            SharedPreferencesManager(context).ecoCancellationDelay = delay
        }

    var ecoCancellationTailLength: Int
        get() = SharedPreferencesManager(context).ecoCancellationTailLength
        set(tailLength) {
            SharedPreferencesManager(context).ecoCancellationTailLength = tailLength
        }

    var isNoiseGateEnabled: Boolean
        get() = SharedPreferencesManager(context).noiseGateEnabled
        set(enabled) {
            SharedPreferencesManager(context).noiseGateEnabled = enabled
        }

    var noiseGateValue: Float
        get() = SharedPreferencesManager(context).noiseGateValue
        set(value) {
            SharedPreferencesManager(context).noiseGateValue = value
        }

    var isPushToTalk: Boolean
        get() = SharedPreferencesManager(context).isPushToTalk
        set(enabled) {
            SharedPreferencesManager(context).isPushToTalk = enabled
        }

    var isClufAccepted: Boolean
        get() = SharedPreferencesManager(context).isClufAccepted
        set(accepted) {
            SharedPreferencesManager(context).isClufAccepted = accepted
        }

    var deviceName: String?
        get() = SharedPreferencesManager(context).deviceName
        set(deviceName) {
            SharedPreferencesManager(context).deviceName = deviceName
        }

    /**
     * Wraps possibly missing call params. The setters do nothing when the params are null, and
     * getVideoEnabled reports false then.
     */
    private class BravotoSDKManagerCallParams(private val callParams: LinphoneCallParams?) {

        fun getLinphoneCallParams(): LinphoneCallParams? {
            return callParams
        }

        fun getVideoEnabled(): Boolean {
            return callParams != null && callParams.videoEnabled
        }

        fun enableLowBandwidth(enable: Boolean) {
            callParams?.enableLowBandwidth(enable)
        }

        fun setVideoEnabled(b: Boolean) {
            callParams?.videoEnabled = b
        }

        fun setAudioBandwidth(quality: Quality) {
            callParams?.setAudioBandwidth(quality.value)
        }
    }

    interface BravotoSDKManagerCallListener {
        fun incomingCallWillStartStreaming()
        fun callCancelled()
    }

    interface BravotoSDKManagerPairingListener {
        fun pairingSucceeded()
        fun pairingFailed(error: String?)
    }

    interface BravotoSDKManagerNotificationsListener {

    }

    val vivoIp: String?
        get() = SharedPreferencesManager(context).vivoIP

    /**
     * Together with vivoIp, this is read by getDoorManagerInstance for every door call.
     */
    val deskey: String?
        get() = SharedPreferencesManager(context).desKey

    /**
     * Static pass-throughs to NetworkHelper, so callers can check the network without holding a
     * manager instance.
     */
    class Network {
        companion object {
            fun checkNetworkConnection(context: Context): Boolean {
                return NetworkHelper.checkNetworkConnection(context)
            }

            fun checkWifiConnection(context: Context): Boolean {
                return NetworkHelper.checkWifiConnection(context)
            }

            fun getWifiConnection(context: Context): WifiInfo? {
                return NetworkHelper.getWifiConnection(context)
            }

            /**
             * The exception is declared so Java callers can catch it from NetworkHelper.
             */
            @Throws(UnknownHostException::class)
            fun checkIpAddressesSameNetwork(ip1: String, ip2: String, mask: String): Boolean {
                return NetworkHelper.checkIpAddressesSameNetwork(ip1, ip2, mask)
            }

            fun getDeviceIp(context: Context): String {
                return NetworkHelper.getMyIp(context)
            }
        }
    }

    //endregion

    companion object: SingletonHolder<BravotoSDKManager, Context>(::BravotoSDKManager) {

        val TAG = BravotoSDKManager::class.java.name
        /**
         * Must be set before doPairing, where PairingStatusRequest force-unwraps it. An empty
         * value also stops registerPushToken.
         */
        var mensamaticAppId: String? = null
        var mensamaticAuthToken: String? = null

        /**
         * Creates CallManager, starts LinphoneManager and clears the app's unlinked flag. A paired
         * device reloads its panels in the background and, when online, re-runs app pairing after
         * 1 s. When offline, push registration is marked as not done.
         */
        fun initialize(context: Context) {
            CallManager.getInstance(context)
            LinphoneManager.initiate(context)
            val app = context.applicationContext as BravotoApp
            app.isUnlinked = false
            if (SharedPreferencesManager(context).isPaired) {
                AsynchronousExecution().post {
                    LynxedManager.getInstance(context).reloadPanelsAsync()
                }
                if(NetworkHelper.checkNetworkConnection(context)) {
                    Handler().postDelayed({
                        app.performPairing(null)
                    }, 1000)
                }
            }
            if(!NetworkHelper.checkNetworkConnection(context)) {
                SharedPreferencesManager(context).isPushRegistered = false
            }
        }

        fun sendBroadcastWithLicenseVerifyError(context: Context, verifyError: VerifyError) {
            // Converts the license VerifyError into the SDK's model error type before
            // LynxedManager broadcasts it.
            LynxedManager.getInstance(context).sendBroadcastWithLicenseVerifyError(com.bravoto.sdk.model.error.VerifyError(verifyError))
        }
    }

}
