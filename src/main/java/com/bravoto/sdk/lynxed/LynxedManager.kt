/*
 * Acts as the SDK's single entry point for door panels, license and keep-alive broadcasts, push
 * device registration and the ringing state. A DoorManager is built on first use from the stored
 * desKey and vivoIP and then cached. The door methods run its calls as ProcessDispatcher
 * background processes and report through optional completion and failure callbacks. When no
 * DoorManager can be built, failure gets an Error with DoorManagerCreationException. Push
 * registration goes through MensamaticAPIInteractor and stores the outcome in isPushRegistered.
 */
package com.bravoto.sdk.lynxed

import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationManagerCompat

import com.bravoto.sdk.DoorManagerCreationException
import com.bravoto.sdk.DoorOpeningException
import com.bravoto.sdk.DoorResponseException
import com.bravoto.sdk.R
import com.bravoto.sdk.common.BravotoApp
import com.bravoto.sdk.interactors.MensamaticAPIInteractor
import com.bravoto.sdk.interactors.SDKAPIInteractor
import com.bravoto.sdk.license.LicenseManager
import com.bravoto.sdk.license.LicenseVerifyBroadcastReceiver
import com.bravoto.sdk.lynxed.linphone_wrapper.CallManager
import com.bravoto.sdk.lynxed.linphone_wrapper.LinphoneManager
import com.bravoto.sdk.lynxed.messages.DoorManager
import com.bravoto.sdk.lynxed.messages.PairStatusManager
import com.bravoto.sdk.lynxed.model.PanelInfo
import com.bravoto.sdk.lynxed.model.PanelRelay
import com.bravoto.sdk.lynxed.util.ProcessDispatcher
import com.bravoto.sdk.model.MensamaticInstallationObject
import com.bravoto.sdk.model.error.VerifyError
import com.bravoto.sdk.util.*
import com.bravoto.sdk.vpn.KeepAliveBroadcastReceiver

import org.json.JSONObject

/**
 * The constructor is private, so instances come only from the companion SingletonHolder, which
 * takes a Context.
 */
class LynxedManager private constructor (private val context: Context) {

    private var ringing = false
    /**
     * Stays null until both desKey and vivoIP are stored. Once set, nothing in this class clears
     * it, so later preference changes do not rebuild it.
     */
    private var _doorManager: DoorManager? = null

    /**
     * Static
     */
    companion object : SingletonHolder<LynxedManager, Context>(::LynxedManager) {

    }

    /**
     * Public
     */

    var customDeviceName: String?
        get() = SharedPreferencesManager(context).customDeviceName
        set(value) { SharedPreferencesManager(context).customDeviceName = value }


    /**
     * Internal
     */
    internal fun sendBroadcastWithKeepAliveState(keepAliveState: PairStatusManager.Status) {
        val intent = Intent(KeepAliveBroadcastReceiver.INTENT_KEEPALIVE)
        intent.putExtra(KeepAliveBroadcastReceiver.FIELD_KEEPALIVE, keepAliveState)
        // FIELD_STOPAPP is always false here. Only the keep-alive status changes between
        // broadcasts.
        intent.putExtra(KeepAliveBroadcastReceiver.FIELD_STOPAPP, false)
        context.sendBroadcast(intent)
    }

    internal fun sendBroadcastWithLicenseVerifyError(verifyError: VerifyError) {
        (context.applicationContext as BravotoApp).let {
            // In the background nobody would receive the broadcast, so stored license data is
            // cleaned up directly instead.
            if (it.isBackground()) {
                // unlinkDevice runs only when a LinphoneManager already exists, so this path never
                // creates one.
                if (LinphoneManager.isInstanced()) LinphoneManager.unlinkDevice(context)

                // A Cancelled error removes all license data. Any other error type removes only
                // the check data.
                if (verifyError.type == VerifyError.ErrorType.Cancelled) {
                    LicenseManager.getInstance(context).removeLicenseData()
                } else {
                    LicenseManager.getInstance(context).removeCheckLicenseData()
                }

            } else {
                val intent = Intent(LicenseVerifyBroadcastReceiver.INTENT_VERIFY)
                intent.putExtra(LicenseVerifyBroadcastReceiver.VERIFY_ERROR_KEY, verifyError.toBundle())
                context.sendBroadcast(intent)
            }
        }
    }

    internal fun doorPanels(completion: ((Array<PanelInfo>)->Unit)?, failure: ((Error)->Unit)?) {
        doorManager()?.let { doorManager ->
            ProcessDispatcher.dispatchBackgroundProcess({
                // Reads the current stored vivoIP rather than the one the cached manager was built
                // with. If it was removed later, the panel list comes back empty.
                if (SharedPreferencesManager(context).vivoIP == null) {
                    emptyArray<PanelInfo>()
                } else {
                    doorManager.getPanels()
                }
            }, {
                // Any result that is not an ArrayList becomes an empty list, including the
                // emptyArray from the branch above. Each element is cast to PanelInfo. For
                // example, an ArrayList of two PanelInfo gives an array of size 2.
                completion?.invoke((it as? ArrayList<*> ?: emptyList<Any>()).map { it as PanelInfo }.toTypedArray())
            })
        } ?: failure?.invoke(Error(context.getString(R.string.door_manager_creation), DoorManagerCreationException()))
    }

    /**
     * Asks the panel list again in the background, building the door manager when it is missing.
     */
    internal fun reloadPanelsAsync() {
        // With null callbacks the result is discarded. If no DoorManager can be built, nothing is
        // reported.
        doorPanels(null, null)
    }

    internal fun relaysFromCurrentPanel(completion: ((Array<PanelRelay>)->Unit)?, failure: ((Error)->Unit)?) {
        if (doorManager() == null) failure?.invoke(Error(context.getString(R.string.door_manager_creation), DoorManagerCreationException()))
        else {
            CallManager.getInstance(context).currentCallIp?.let {
                // The current call's IP is wrapped as a PanelInfo with an empty second field. A
                // null or empty IP reports DoorResponseException, but under the creation message
                // string.
                if (it.isNotEmpty()) relaysFromPanelInfo(PanelInfo(it, ""), completion, failure)
                else failure?.invoke(Error(context.getString(R.string.door_manager_creation), DoorResponseException()))
            } ?: (failure?.invoke(Error(context.getString(R.string.door_manager_creation), DoorResponseException())))
        }
    }

    internal fun relaysFromPanelInfo(panelInfo: PanelInfo, completion: ((Array<PanelRelay>) -> Unit)?, failure: ((Error) -> Unit)?) {
        doorManager()?.let { doorManager ->
            ProcessDispatcher.dispatchBackgroundProcess({
                doorManager.getRelays(panelInfo)
            }, {
                // Same conversion as for panels: a non-ArrayList result gives an empty array.
                completion?.invoke((it as? ArrayList<*> ?: emptyList<Any>()).map { it as PanelRelay }.toTypedArray())
            })
        } ?: failure?.invoke(Error(context.getString(R.string.door_manager_creation), DoorManagerCreationException()))
    }

    internal fun openDoorWithPanelRelay(panelRelay: PanelRelay, completion: (()->Unit)?, failure: ((Error)->Unit)?) {
        doorManager()?.let {
            ProcessDispatcher.dispatchBackgroundProcess(
                {
                    // The subject is a nullable Boolean. A missing panelInfo, a null IP or an
                    // empty IP all fall to else and yield false without contacting the door.
                    when(panelRelay.panelInfo?.ipAddress?.isNotEmpty()) {
                        true -> it.openDoor(panelRelay)
                        else -> false
                    }
                }, {
                    completion?.invoke()
                }, {
                    failure?.invoke(Error(context.getString(R.string.door_manager_opening), DoorOpeningException()))
                }
            )
        } ?: failure?.invoke(Error(context.getString(R.string.door_manager_creation), DoorManagerCreationException()))
    }

    /**
     * Reflects whether notifications are enabled for the app at system level. This can differ from
     * isPushRegistered, which only records the last registration result.
     */
    internal fun arePushNotificationsEnabled(): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()

    internal fun isPushRegistered(): Boolean = SharedPreferencesManager(context).isPushRegistered

    internal fun registerMensamaticDevice(
        installationObject: MensamaticInstallationObject,
        onSuccess: (String) -> Unit,
        onFailure: ((Error) -> Unit)?) {

        val mensamaticAPI = MensamaticAPIInteractor(context)
        mensamaticAPI.registerMensamaticDevice(installationObject, object : SDKAPIInteractor.APIResponseDataCallback {
            override fun onResponse(success: Boolean, any: Any?, errorMessage: String?) {
                // Success needs both the flag and a non-null payload. The flag is saved before the
                // payload is read as a JSONObject. getString throws if "id" is absent, so
                // onSuccess would not run while isPushRegistered stays true.
                if (success && any != null){
                    SharedPreferencesManager(context).isPushRegistered = true

                    (any as JSONObject).let {
                        val id = it.getString("id")
                        onSuccess(id)
                    }
                } else {
                    SharedPreferencesManager(context).isPushRegistered = false
                    onFailure?.invoke(Error(errorMessage))
                }
            }
        })
    }

    internal fun updateMensamaticDevice(
        deviceId: String,
        installationObject: MensamaticInstallationObject,
        onSuccess: () -> Unit,
        onFailure: ((Error) -> Unit)?) {

        val mensamaticAPI = MensamaticAPIInteractor(context)
        mensamaticAPI.updateMensamaticDevice(deviceId, installationObject, object : SDKAPIInteractor.APIResponseDataCallback {
            override fun onResponse(success: Boolean, any: Any?, errorMessage: String?) {
                // The payload is not read here, but a null payload still counts as failure and
                // clears isPushRegistered.
                if (success && any != null){
                    SharedPreferencesManager(context).isPushRegistered = true
                    onSuccess()
                } else {
                    SharedPreferencesManager(context).isPushRegistered = false
                    onFailure?.invoke(Error(errorMessage))
                }
            }
        })
    }

    internal fun startRinging() {
        // The guard forwards the call to LinphoneManager only on a change of state. Calling
        // startRinging twice starts ringing once. If no LinphoneManager instance exists, the flag
        // still becomes true.
        if (!ringing) {
            ringing = true
            LinphoneManager.getInstance()?.startRinging()
        }
    }

    internal fun stopRinging() {
        // This mirrors startRinging. stopRinging is forwarded only if ringing was recorded as
        // true.
        if (ringing) {
            ringing = false
            LinphoneManager.getInstance()?.stopRinging()
        }
    }

    internal fun isRinging(): Boolean {
        return ringing
    }

    /**
     * Private
     */
    private fun doorManager(): DoorManager? {
        if (_doorManager == null) {
            val desKey = SharedPreferencesManager(context).desKey
            val vivoIP = SharedPreferencesManager(context).vivoIP

            // If either value is missing, this returns null and the callers report
            // DoorManagerCreationException. Building is tried again on the next call.
            if (desKey != null && vivoIP != null) {
                _doorManager = DoorManager(desKey, vivoIP)
            }
        }
        return _doorManager
    }

}
