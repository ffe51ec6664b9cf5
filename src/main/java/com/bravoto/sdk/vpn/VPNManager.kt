/*
 * Keeps a single stored VPN profile in the profile data source, remembers its id in shared
 * preferences, and starts or stops CharonVpnService from it. configureVpnProfile builds a
 * certificate-based IKEv2 profile from preferences and records the local and default gateways, and
 * addVpnProfile replaces any stored profile with it. Before a connection, the current profile's
 * gateway is rewritten to the local one when WAN-IP use is set and that host answers, and to the
 * default one otherwise. Connecting through an activity goes via VpnService.prepare: the bundle
 * waits in currentProfileBundle until vpnServicePreparationResult reports request 13599 with
 * RESULT_OK, and only then is the service started.
 */
package com.bravoto.sdk.vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.AsyncTask
import android.os.Bundle

import com.bravoto.sdk.common.BravotoApp
import com.bravoto.sdk.common.BravotoVPNActivity
import com.bravoto.sdk.lynxed.util.ProcessDispatcher
import com.bravoto.sdk.util.NetworkHelper
import com.bravoto.sdk.util.*
import com.bravoto.sdk.util.SingletonHolder
import com.bravoto.sdk.vpn.strongswan.data.VpnProfile
import com.bravoto.sdk.vpn.strongswan.data.VpnProfileDataSource
import com.bravoto.sdk.vpn.strongswan.data.VpnType
import com.bravoto.sdk.vpn.strongswan.logic.CharonVpnService
import com.bravoto.sdk.vpn.strongswan.logic.VpnStateService

/**
 * Singleton class that manages all operations with Vpn connection.
 */
class VPNManager private constructor(private val context: Context) {
    /**
     * Opened and closed around each use; removeAllProfiles does not open it and relies on its
     * caller having done so.
     */
    private val mDataSource: VpnProfileDataSource
    private val app: BravotoApp
    /**
     * Connection extras waiting for VPN permission; written by prepareVpnService and read by
     * vpnServicePreparationResult, which may run later, when the activity result arrives.
     */
    private var currentProfileBundle: Bundle? = null

    init {
        mDataSource = VpnProfileDataSource(context)
        // The cast throws ClassCastException unless the application object is a BravotoApp.
        app = context.applicationContext as BravotoApp
    }

    /**
     * Keeps at most one profile: every stored profile is deleted before the insert, and the new
     * row id becomes the vpnProfileId preference. If the insert returns null, the old profiles are
     * already gone and the stored id is left unchanged.
     */
    internal fun addVpnProfile(vpnProfile: VpnProfile) {
        mDataSource.open()
        removeAllProfiles()
        val profile = mDataSource.insertProfile(vpnProfile)
        if (profile != null) {
            val mSharedPreferencesManager = SharedPreferencesManager(context)
            mSharedPreferencesManager.vpnProfileId = profile.getId()
        }
        mDataSource.close()
    }

    /**
     * An id of 0 or below yields null. When a local gateway is stored, the gateway getter's choice
     * is written into the profile, and after a successful update the profile is read back from the
     * database.
     */
    private val currentVpnProfile: VpnProfile?
        get() {
            val preferences = SharedPreferencesManager(context)
            val vpnProfileId = preferences.vpnProfileId
            var currentVpnProfile: VpnProfile? = null
            if (vpnProfileId > 0) {
                currentVpnProfile = getDBVpnProfile(vpnProfileId)
                if (currentVpnProfile != null) {
                    val localGateway = SharedPreferencesManager(context).localGateway
                    if (!localGateway.isNullOrEmpty()) {
                        mDataSource.open()
                        // Establecemos la ip con la que debemos conectar
                        val gateway = gateway
                        currentVpnProfile.setGateway(gateway)

                        if (mDataSource.updateVpnProfile(currentVpnProfile)) {
                            currentVpnProfile = getDBVpnProfile(vpnProfileId)
                        }
                        mDataSource.close()
                    }
                }
            }
            return currentVpnProfile
        }

    /**
     * Prefers the local gateway only while useWanIpConnection is set and hostAvailable confirms
     * it. A failed check clears that flag, so later reads go straight to the default gateway until
     * the flag is set again. Example: flag true and local host unreachable, so the flag becomes
     * false and the default gateway is returned.
     */
    private val gateway: String?
        get() {
            if (SharedPreferencesManager(context).useWanIpConnection) {
                val localGateway = SharedPreferencesManager(context).localGateway
                if (NetworkHelper.hostAvailable(localGateway)) return localGateway
                else SharedPreferencesManager(context).useWanIpConnection = false
            }
            return SharedPreferencesManager(context).defaultGateway
        }

    /**
     * Updates the gateway to use for VPN connection (between local and default gateway).
     *
     * @param restore if true, restoring the default gateway is forced
     */
    fun setDefaultGateway(restore: Boolean) {
        // The availability check and the database writes run off the caller's thread on an
        // AsyncTask.
        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg param: Void?): Void? {
                var gateway = SharedPreferencesManager(context).defaultGateway
                val localGateway = SharedPreferencesManager(context).localGateway
                // Unlike the gateway getter, this ignores useWanIpConnection: the local gateway
                // wins whenever restore is false and the host is available.
                if (!restore && NetworkHelper.hostAvailable(localGateway))
                    gateway = localGateway

                val vpnProfileId = SharedPreferencesManager(context).vpnProfileId
                if (vpnProfileId > 0) {
                    if (!gateway.isNullOrEmpty()) {
                        val profile = getDBVpnProfile(vpnProfileId)
                        if (profile != null) {
                            mDataSource.open()
                            profile.setGateway(gateway)
                            if (mDataSource.updateVpnProfile(profile)) {
                                getDBVpnProfile(vpnProfileId)
                            }
                            mDataSource.close()
                        }
                    }
                }
                // Set even when no profile id or gateway is stored, so the flag records that the
                // task ran, not that a profile changed.
                SharedPreferencesManager(context).defaultGatewayRestored = true
                return null
            }
        }.execute()
    }

    /**
     * Opens and closes the data source around the single lookup and passes a null result through.
     */
    private fun getDBVpnProfile(id: Long): VpnProfile? {
        mDataSource.open()
        val profile = mDataSource.getVpnProfile(id)
        mDataSource.close()
        return profile
    }

    private fun removeAllProfiles() {
        val profiles = mDataSource.allVpnProfiles
        for (profile in profiles) {
            mDataSource.deleteVpnProfile(profile)
        }
    }

    /**
     * Packs the profile id, credentials, whether the VPN type needs username and password, and the
     * name into the extras later put on the CharonVpnService start intent.
     */
    private fun createBundle(profile: VpnProfile): Bundle {
        val bundle = Bundle()
        bundle.putLong("_id", profile.getId())
        bundle.putString("username", profile.getUsername())
        bundle.putString("password", profile.getPassword())
        bundle.putBoolean(PROFILE_REQUIRES_PASSWORD, profile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS))
        bundle.putString(PROFILE_NAME, profile.getName())
        return bundle
    }

    fun startConnection() {
        // Resolving the profile can update the database and check hosts, so it runs through the
        // background dispatcher. With no current profile nothing happens. This path does not call
        // VpnService.prepare.
        ProcessDispatcher.dispatchBackgroundProcess({
            currentVpnProfile?.let { vpnProfile ->
                val bundleConnection = createBundle(vpnProfile)
                startConnection(bundleConnection)
            }
        })
    }

    private fun startConnection(bundleConnection: Bundle) {
        val app = context.applicationContext as BravotoApp

        // Starts the service only from DISABLED or DISCONNECTING, so a repeated request while
        // connecting or connected is ignored. After starting, it asks the app to bind the state
        // service.
        if (app.vpnStatus == VpnStateService.State.DISABLED || app.vpnStatus == VpnStateService.State.DISCONNECTING) {
            val intent = Intent(context, CharonVpnService::class.java)
            intent.putExtras(bundleConnection)
            context.startService(intent)
            app.bindVpnStateService()
        }
    }

    /**
     * Prepare the service to connect to VPN.
     */
    internal fun startConnection(bravotoVPNActivity: BravotoVPNActivity) {
        // Unlike the public startConnection, this runs on the caller's thread, including the
        // database work and gateway checks of currentVpnProfile.
        val vpnProfile = currentVpnProfile
        if (vpnProfile != null) {
            val bundleConnection = createBundle(vpnProfile)
            prepareVpnService(bundleConnection, bravotoVPNActivity)
        }
    }

    /**
     * Stop connection with Vpn service.
     */
    fun stopConnection() {
        // Acts only while CONNECTED or CONNECTING. The intent carries no extras, unlike the start
        // intent built from the profile bundle.
        if (app.vpnStatus == VpnStateService.State.CONNECTED || app.vpnStatus == VpnStateService.State.CONNECTING) {
            val stop = Intent(context, CharonVpnService::class.java)
            context.startService(stop)
        }
    }

    /**
     * Builds the Vpn profile from the stored configuration.
     *
     * @return VpnProfile with configuration for connection
     */
    internal fun configureVpnProfile(): VpnProfile {
        // Example: with an empty user preference, the profile name falls back to the server value.
        val sharedPreferencesManager = SharedPreferencesManager(context)
        val profile = VpnProfile()
        val userName = sharedPreferencesManager.vivoUser
        val gateway = sharedPreferencesManager.vpnLynxedServer
        val gatewaylocal = sharedPreferencesManager.wanIp
        profile.setName(if (userName.isNullOrEmpty()) gateway else userName)
        profile.setGateway(gateway)
        // The WAN IP becomes the local gateway and the server becomes the default gateway. The
        // gateway getter and setDefaultGateway later choose between them.
        SharedPreferencesManager(context).localGateway = gatewaylocal
        SharedPreferencesManager(context).defaultGateway = gateway
        val vpnType = VpnType.IKEV2_CERT
        profile.setVpnType(vpnType)
        // Which of these branches run depends only on the features of the fixed IKEV2_CERT type.
        if (vpnType.has(VpnType.VpnTypeFeature.USER_PASS)) {
            profile.setUsername("")
            profile.setPassword(null)
        }
        if (vpnType.has(VpnType.VpnTypeFeature.CERTIFICATE)) {
            profile.setUserCertificateAlias(sharedPreferencesManager.privateKeyName)
            profile.setLocalId(sharedPreferencesManager.vpnLocal)
        }
        profile.setCertificateAlias(sharedPreferencesManager.vpnCertificateName)
        val remote = sharedPreferencesManager.vpnRemote
        // An empty remote id is stored as null rather than as an empty string.
        profile.setRemoteId(if (remote.isNullOrEmpty()) null else remote)
        profile.setMTU(null)
        profile.setPort(null)
        profile.setSplitTunneling(null)
        return profile
    }

    /**
     * Method to prepare the connection with Vpn.
     *
     * @param bundleConnection information of Vpn connection
     */
    private fun prepareVpnService(bundleConnection: Bundle, bravotoVpnActivity: BravotoVPNActivity) {
        var intent: Intent?
        try {
            // Stored before prepare so the bundle is still there when the permission result comes
            // back later.
            currentProfileBundle = bundleConnection
            intent = VpnService.prepare(context)
        } catch (ex: IllegalStateException) {
            ex.printStackTrace()
            // On IllegalStateException the bundle stays stored, but no connection is started.
            return
        }

        // A null intent from prepare means VPN permission is already held, so the result handler
        // is called directly with RESULT_OK. Otherwise the system dialog is shown, and
        // BravotoVPNActivity has to forward its result here with the same code 13599, or nothing
        // connects.
        if (intent == null) {
            vpnServicePreparationResult(13599, Activity.RESULT_OK)
        } else {
            bravotoVpnActivity.startActivityForResult(intent, 13599)
        }
    }

    internal fun vpnServicePreparationResult(requestCode: Int, resultCode: Int) {
        // Any other request code, or a cancelled dialog, leaves currentProfileBundle in place
        // without connecting.
        if (requestCode == 13599 && resultCode == Activity.RESULT_OK) {
            if (currentProfileBundle != null) {
                startConnection(currentProfileBundle!!)
            }
        }
    }

    /**
     * Method that removes the Vpn connection and its stored profiles.
     */
    internal fun removeConnection() {
        // Profiles are deleted right after the stop request is sent, without waiting for the
        // service to report a state.
        stopConnection()
        mDataSource.open()
        removeAllProfiles()
        mDataSource.close()
    }

    /**
     * SingletonHolder is given the private constructor, so instances are obtained only through the
     * holder, with a Context.
     */
    companion object : SingletonHolder<VPNManager, Context>(::VPNManager) {
        /**
         * Extra keys in the strongSwan MainActivity namespace, used in the connection bundle.
         */
        private const val PROFILE_REQUIRES_PASSWORD = "org.strongswan.android.MainActivity.REQUIRES_PASSWORD"
        private const val PROFILE_NAME = "org.strongswan.android.MainActivity.PROFILE_NAME"
    }
}
