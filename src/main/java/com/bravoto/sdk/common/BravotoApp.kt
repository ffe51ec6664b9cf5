/*
 * Application base class that ties the VPN state service, the foreground/background transitions
 * and the pairing keep-alive together. The app becoming foreground starts the VPN, and it becoming
 * background stops it. After bindVpnStateService connects, every VPN state change arrives in
 * stateChanged, which schedules reconnects, launches one keep-alive per foreground cycle and
 * forwards the state to registered listeners. Until the service is bound, mService is null, so
 * vpnStatus reads DISABLED and stateChanged only notifies listeners.
 */
package com.bravoto.sdk.common

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.AsyncTask
import android.os.Bundle
import android.os.IBinder

import androidx.multidex.MultiDexApplication

import com.bravoto.sdk.BravotoSDKManager
import com.bravoto.sdk.common.notifications.NotificationObject
import com.bravoto.sdk.common.utils.BackgroundManager
import com.bravoto.sdk.common.utils.NotificationHelper
import com.bravoto.sdk.keychain.KeyChainManager
import com.bravoto.sdk.linphone.KeepAliveTaskHandlerManager
import com.bravoto.sdk.lynxed.linphone_wrapper.LinphoneManager
import com.bravoto.sdk.lynxed.messages.PairStatusManager
import com.bravoto.sdk.lynxed.util.ProcessDispatcher
import com.bravoto.sdk.util.AsynchronousExecution
import com.bravoto.sdk.util.NetworkHelper
import com.bravoto.sdk.util.*
import com.bravoto.sdk.vpn.VPNManager
import com.bravoto.sdk.vpn.strongswan.logic.VpnStateService
import com.bravoto.sdk.vpn.strongswan.logic.VpnStateService.State as VpnState
import com.bravoto.sdk.vpn.strongswan.logic.VpnStateService.State.CONNECTING
import com.bravoto.sdk.vpn.strongswan.logic.VpnStateService.State.DISABLED
import com.bravoto.sdk.vpn.strongswan.logic.VpnStateService.State.DISCONNECTING
import com.bravoto.sdk.vpn.strongswan.logic.VpnStateService.ErrorState.NO_ERROR
import com.google.firebase.iid.FirebaseInstanceId

/**
 * Base class for maintaining global application state.
 */
abstract class BravotoApp : MultiDexApplication(), VpnStateService.VpnStateListener, BackgroundManager.Listener {

    var isUnlinked = false
    var isConfigurationUpdated = false
    abstract fun launcherActivity(): Class<*>
    /**
     * Starts at -1 and is set to 100 by onBecameForeground when an incoming-call notification is
     * listed; this class never resets it.
     */
    var pendingNotificationType = -1
    var pendingNotification: Bundle? = null
    /**
     * When true, both foreground and background transitions return before touching the VPN,
     * Linphone or the keep-alive.
     */
    var avoidBackground = false

    companion object {
        /**
         * Assigned in onCreate, so getContext and VPNStatus throw
         * UninitializedPropertyAccessException if used before the application is created.
         */
        lateinit var instance: BravotoApp
        /**
         * Cancelled by onBecameBackground unless its status is FINISHED.
         */
        var pairingProcess: ProcessDispatcher.ProcessTask? = null

        /**
         * Get Android app context.
         */
        fun getContext(): Context {
            return instance.applicationContext
        }

        /**
         * Get VPN connection status.
         */
        val VPNStatus: VpnStateService.State
            get() = instance.vpnStatus

        /**
         * Check if app is in background.
         */
        fun isBackground(application: Application): Boolean {
            return BackgroundManager.getInstance(application).isInBackground()
        }
    }

    private var mService: VpnStateService? = null
    private var reconnecting = false
    /**
     * Guards only the assignments of mService in the service connection callbacks.
     */
    private val mServiceLock = Any()

    /**
     * Starts true and is set true again on each paired foreground entry; stateChanged clears it
     * after the first CONNECTED state, so one keep-alive runs per foreground cycle.
     */
    private var requestKeepAlive = true

    /**
     * Create SDK manager instance for the application and task dispatcher.
     */
    override fun onCreate() {
        super.onCreate()
        KeyChainManager.getInstance(applicationContext)
        instance = this

        // Initialize the background manager
        BackgroundManager.getInstance(this).registerListener(this)

        // Initialize the sdk manager
        BravotoSDKManager.initialize(this)
        // Dots are stripped before parsing, so "03.04.000" becomes 304000; a stored version with
        // other non-digit characters makes toLong throw here.
        val oldVersion = SharedPreferencesManager(this).appVersion.filterNot { it == '.' }.toLong()
        // Lynxed installs upgraded from 03.04.000 or older are unlinked and get a new Firebase instance id
        if(packageName.equals("com.bravoto.lynxed")&&oldVersion<=("03.04.000").filterNot { it == '.' }.toLong()){
            BravotoSDKManager.getInstance(this).unlinkDevice()
            // The Firebase reset runs off the main thread, and the new version name is stored even
            // when the reset throws.
            ProcessDispatcher.dispatchBackgroundProcess({
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId()
                    FirebaseInstanceId.getInstance().instanceId
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                SharedPreferencesManager(this).setAppVersion(packageManager.getPackageInfo(packageName, 0).versionName!!)
            })
        }

    }

    override fun onTerminate() {
        super.onTerminate()
        BackgroundManager.getInstance(this).unregisterListener(this)
    }

    override fun stateChanged() {

        // Restart VPN connection if it is disabled and the app is in foreground
        val prefsManager = SharedPreferencesManager(applicationContext)
        // Nothing below runs while the device is unpaired or the service is unbound, but listeners
        // are still notified.
        if (prefsManager.isPaired && mService != null) {

            if (requestKeepAlive && mService?.state == VpnState.CONNECTED) {
                this.launchKeepAlive()
                requestKeepAlive = false
            }
            if (!isBackground()) {
                if (mService?.state == VpnState.CONNECTED) {
                    reconnecting = false
                }
                if (mService?.state == VpnState.DISABLED) {
                    // The reconnecting flag, checked under this lock, lets only one delayed retry
                    // be pending at a time.
                    synchronized(this) {
                        if (!reconnecting) {
                            reconnecting = true
                            // The retry rechecks foreground, state and pairing after 1500 ms,
                            // because any of them may have changed during the delay.
                            AsynchronousExecution().postDelayed(Runnable {
                                reconnecting = false
                                if (!isBackground()) {
                                    if (mService?.state == DISCONNECTING || mService?.state == DISABLED) {
                                        val prefsManager2 = SharedPreferencesManager(applicationContext)
                                        if (prefsManager2.isPaired) {
                                            VPNManager.getInstance(applicationContext).startConnection()
                                        }
                                    }
                                }
                            }, 1500)
                        }
                    }
                } else if (mService?.state == CONNECTING && mService?.errorState != NO_ERROR) {
                    reconnecting = false
                    VPNManager.getInstance(applicationContext).stopConnection()
                }
            }
        }
        // Listeners receive DISABLED with NO_ERROR while no service is bound.
        for (vpnStatusListener in vpnStatusListeners) {
            if (mService != null) {
                vpnStatusListener.vpnStatusChanged(mService!!.state, mService!!.errorState)
            } else {
                vpnStatusListener.vpnStatusChanged(DISABLED, NO_ERROR)
            }
        }

    }

    /**
     * Start VPN connection when the app launch.
     */
    override fun onBecameForeground() {

        val notificationList = NotificationHelper.notificationsList
        // Every listed notification is checked, so when several incoming calls are listed the last
        // one wins.
        for (notification: NotificationObject in notificationList) {
            if (notification.category == NotificationObject.Category.INCOMING_CALL) {
                pendingNotificationType = 100
                pendingNotification = notification.toBundle()
            }
        }

        // The notification scan above still runs when background handling is suppressed.
        if (this.avoidBackground) { return }
        val sharedPref = SharedPreferencesManager(applicationContext)
        sharedPref.setMissingCalls(0)

        if (sharedPref.isPaired) {
            // Re-arms the keep-alive so that the next CONNECTED state in stateChanged launches it
            // again.
            requestKeepAlive = true

            AsynchronousExecution().postDelayed(Runnable {
                if (!isBackground()) {
                    if (!NetworkHelper.checkNetworkConnection(this)) {
                    }

                }
            }, 10000)
            LinphoneManager.enterForeground()
        }
        // The VPN is started only when it is not already connected, which avoids restarting an
        // active tunnel.
        if (sharedPref.isPrivateKeySelected && mService?.state != VpnStateService.State.CONNECTED
                && sharedPref.isPaired) {
            VPNManager.getInstance(applicationContext).startConnection()
        }


    }

    abstract fun networkNotConnected()

    /**
     * Pairs with the gateway, as BravotoSDKManager.performPairing does.
     */
    fun performPairing(listener: BravotoSDKManager.BravotoSDKManagerPairingListener?) {
        BravotoSDKManager.getInstance(this).performPairing(listener)
    }
    /**
     * Stop VPN connection when the app enter in background status.
     */
    override fun onBecameBackground() {
        if (this.avoidBackground) { return }
        // With no pairing task the safe calls do nothing; otherwise any unfinished task is
        // cancelled with interruption.
        if (pairingProcess?.status != AsyncTask.Status.FINISHED) {
            pairingProcess?.cancel(true)
        }
        val prefsManager = SharedPreferencesManager(applicationContext)
        // A stop is skipped while the tunnel is already disconnecting.
        if (prefsManager.isPrivateKeySelected && mService?.state != VpnStateService.State.DISCONNECTING) {
            VPNManager.getInstance(applicationContext).stopConnection()
        }
        LinphoneManager.enterBackground()
        KeepAliveTaskHandlerManager.getInstance(applicationContext).onBackground()
    }

    fun isBackground(): Boolean {
        return BackgroundManager.getInstance(this).isInBackground()
    }

    val vpnStatus: VpnStateService.State
        get() = mService?.state ?: VpnState.DISABLED


    //Vpn status listener. It is necessary to get the vpn connection status in foreground and background
    interface BravotoAppVpnStatusListener {
        fun vpnStatusChanged(state: VpnStateService.State, error: VpnStateService.ErrorState)
    }

    /**
     * Being a HashSet, adding the same listener twice keeps a single entry, so it is notified once
     * per change.
     */
    private val vpnStatusListeners = HashSet<BravotoAppVpnStatusListener>()

    fun addVpnStatusListener(vpnStatusListener: BravotoAppVpnStatusListener) {
        vpnStatusListeners.add(vpnStatusListener)
    }

    fun removeVpnStatusListener(vpnStatusListener: BravotoAppVpnStatusListener) {
        // Removing a listener that was never added does nothing.
        if (vpnStatusListeners.contains(vpnStatusListener)) {
            vpnStatusListeners.remove(vpnStatusListener)
        }
    }


    /**
     * Service to check VPN connection status.
     */

    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
            synchronized(mServiceLock) {
                mService = null
            }
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            synchronized(mServiceLock) {
                // The binder must be the VpnStateService LocalBinder; any other binder makes the
                // cast throw.
                mService = (service as VpnStateService.LocalBinder).service
            }
            // Registering here is what routes later VPN state changes into stateChanged.
            mService?.registerListener(this@BravotoApp)
        }
    }

    fun bindVpnStateService() {
        // BIND_AUTO_CREATE creates the service if it is not already running; mService stays null
        // until onServiceConnected is called.
        bindService(Intent(this, VpnStateService::class.java), mServiceConnection,
                Context.BIND_AUTO_CREATE)
    }

    private fun launchKeepAlive() {
        KeepAliveTaskHandlerManager.getInstance(applicationContext).execute(this,
                object : KeepAliveTaskHandlerManager.KeepAliveTaskHandlerManagerListener {
                    override fun onPairingResult(keepAliveResult: PairStatusManager.Status) {
                        // Only a device that the SDK still reports as paired is unpaired, and its
                        // VPN is then stopped, so a NotPaired result for an already unpaired
                        // device changes nothing.
                        if (BravotoSDKManager.getInstance(this@BravotoApp).isPaired && keepAliveResult == PairStatusManager.Status.NotPaired) {
                            SharedPreferencesManager(this@BravotoApp).isPaired = false
                            VPNManager.getInstance(this@BravotoApp).stopConnection()
                        }
                    }
                })
    }
}
