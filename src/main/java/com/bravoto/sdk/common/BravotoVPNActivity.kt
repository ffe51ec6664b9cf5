/*
 * Abstract base activity that connects device pairing, the VPN connection, certificate
 * installation and call notifications, leaving the screens to subclasses. On create it picks a
 * paired or unpaired layout; on a paired device it also schedules a VPN start and registers a
 * keep-alive receiver. onResume subscribes to app-wide VPN status and a notifications receiver,
 * and onPause drops both again. Status events pass through vpnStatusChanged, which can switch
 * between WAN and default gateway modes, start the Linphone service, replay a call notification or
 * rebuild the VPN profile. Certificate and key installation is a chain of KeyChainManager
 * callbacks, partly resumed from onActivityResult, and it holds a screen wake lock while the key
 * install and certificate choice run.
 */
package com.bravoto.sdk.common

import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

import com.bravoto.sdk.BravotoSDKManager
import com.bravoto.sdk.R
import com.bravoto.sdk.common.notifications.NotificationObject
import com.bravoto.sdk.common.notifications.NotificationsObjectReceiver
import com.bravoto.sdk.common.utils.NotificationHelper
import com.bravoto.sdk.interactors.MensamaticAPIInteractor
import com.bravoto.sdk.interactors.SDKAPIInteractor
import com.bravoto.sdk.keychain.KeyChainManager
import com.bravoto.sdk.lynxed.linphone_wrapper.CallManager
import com.bravoto.sdk.lynxed.linphone_wrapper.LinphoneManager
import com.bravoto.sdk.lynxed.linphone_wrapper.LinphoneService
import com.bravoto.sdk.lynxed.util.ProcessDispatcher
import com.bravoto.sdk.util.AsynchronousExecution
import com.bravoto.sdk.util.*
import com.bravoto.sdk.vpn.KeepAliveBroadcastReceiver
import com.bravoto.sdk.vpn.VPNManager
import com.bravoto.sdk.vpn.strongswan.logic.VpnStateService
import com.bravoto.sdk.vpn.strongswan.security.TrustedCertificateEntry
import com.google.firebase.iid.FirebaseInstanceId

import java.io.File
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

abstract class BravotoVPNActivity : BaseActivity(), BravotoApp.BravotoAppVpnStatusListener, NotificationsObjectReceiver.NotificationsHandler {

    /**
     * Marks that the current intent carried a payload under NotificationObject.NOTIFICATION_KEY;
     * set in onCreate or onNewIntent and reset in onPause.
     */
    private var haveExtras = false
    /**
     * Pairing URL stored by linkDeviceWithUrl for tryPairing; being lateinit, reading it before
     * linkDeviceWithUrl has run throws.
     */
    private lateinit var linkUrl: String
    /**
     * Created and registered in onResume and unregistered in onPause, so notifications are handled
     * only while this activity is resumed.
     */
    private var notificationsObjectReceiver: NotificationsObjectReceiver? = null
    private var launchCall: Boolean = false
    /**
     * Checked before a call is opened from a notification; onResume resets it to false.
     */
    private var avoidCallLaunch: Boolean = false
    /**
     * Read when the VPN reaches CONNECTED, where a valid value opens a call; it is cleared there,
     * in manageIncomingCall and in onPause.
     */
    private var currentNotification: NotificationObject? = null
    /**
     * Receivers registered through registerBravotoReceiver; the list lets
     * unregisterBravotoReceiver skip receivers that were never registered, because
     * unregisterReceiver throws IllegalArgumentException for unknown receivers.
     */
    private val receivers = ArrayList<BroadcastReceiver?>()
    /**
     * Screen wake lock shared by both certificate flows; every release site checks isHeld and then
     * nulls the field, so one lock is released at most once.
     */
    var wakeLock: PowerManager.WakeLock? = null

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent instead of the one that started
        // the activity; haveExtras is only raised here, never lowered, so an intent without the
        // key keeps an earlier true until onPause.
        setIntent(intent)
        val extras = intent?.extras
        if (extras?.containsKey(NotificationObject.NOTIFICATION_KEY) == true) {
            haveExtras = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Records in shared preferences that the app is active before any pairing logic runs.
        SharedPreferencesManager(this).setAppActive(true)
        if (SharedPreferencesManager(this).isPaired()) {
            setPairedContentView()
            val app = application as BravotoApp
            // The start runs 100 ms later and checks vpnStatus again at that point, so it is
            // skipped if the VPN has left DISABLED in the meantime.
            Handler().postDelayed({
                if (app.vpnStatus == VpnStateService.State.DISABLED) {
                    startVPNConnection()
                }
            }, 100)
            // The keep-alive receiver is registered here only for paired devices; tryPairing
            // registers it after a later successful link.
            registerMainReceiver()
        } else {
            setUnpairedContentView()
        }
        intent?.extras?.let { extras ->
            if (extras.containsKey(NotificationObject.NOTIFICATION_KEY)) haveExtras = true
        }

        // Runs on every create, paired or not, whenever a hardware id is stored.
        checkDeviceRegistration()
    }

    override fun onResume() {
        super.onResume()

        // The receiver instance is kept in the field so onPause can unregister the same object it
        // registered here.
        notificationsObjectReceiver =
            NotificationsObjectReceiver(this).also {
                registerReceiver(
                    it,
                    IntentFilter(NotificationsObjectReceiver.ACTION)
                )
            }

        // Removes every notification posted through NotificationHelper once the activity is in the
        // foreground.
        NotificationHelper.removeAllNotifications(this@BravotoVPNActivity)
        launchCall = false
        avoidCallLaunch = false

        val app = application as BravotoApp
        app.addVpnStatusListener(this)
        // Replays the current status with NO_ERROR right away, so the subclass UI and the
        // CONNECTED handling run without waiting for the next change.
        vpnStatusChanged(app.vpnStatus, VpnStateService.ErrorState.NO_ERROR)
        if (SharedPreferencesManager(this).isPaired()) {
            // A configuration change flagged on the application triggers one Linphone core reload;
            // the flag is cleared first so the reload happens once per change.
            if (app.isConfigurationUpdated) {
                app.isConfigurationUpdated = false
                BravotoSDKManager.getInstance(this@BravotoVPNActivity).reloadLinphoneCore()
            }
            //keychain installation
            KeyChainManager.getInstance(this@BravotoVPNActivity)
                .checkCertificateState(object :
                    KeyChainManager.KeyChainManagerCheckStateListener {
                    override fun certificateState(exist: Boolean) {
                        // Installs the bundled certificate.cer asset when the keychain reports it
                        // absent; an IOException opening the asset is only printed, and the
                        // activity carries on.
                        if (!exist) {
                            try {
                                val stream = assets.open(
                                    "certificate.cer"
                                )
                                KeyChainManager.getInstance(
                                    this@BravotoVPNActivity
                                )
                                    .installCertificate(
                                        this@BravotoVPNActivity,
                                        stream
                                    )
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }

                        }
                    }

                })
        }
    }

    override fun onStart() {
        super.onStart()
        // Every start switches back to the local gateway and re-arms the fallback flags that
        // vpnStatusChanged consumes.
        allowDefaultGatewayConn()
    }

    private fun allowDefaultGatewayConn() {
        //allow connection using default gateway (wan ip)
        val sharedPreferencesManager = SharedPreferencesManager(this@BravotoVPNActivity)
        // With these values the first UNREACHABLE error in vpnStatusChanged takes the WAN retry
        // branch, and only a later UNREACHABLE, after that branch has turned WAN use off, switches
        // to the default gateway.
        sharedPreferencesManager.setUseWanIpConnection(true)
        sharedPreferencesManager.setShouldClearVPNData(true)
        sharedPreferencesManager.setDefaultGatewayRestored(false)

        setLocalGateway()


    }


    override fun onPause() {
        super.onPause()
        currentNotification = null
        haveExtras = false
        val app = application as BravotoApp
        // Stops VPN status callbacks while paused; onResume adds the listener again and replays
        // the current status.
        app.removeVpnStatusListener(this)
        unregisterReceiver(notificationsObjectReceiver)
        notificationsObjectReceiver = null
    }


    /**
     * Routes results of activities started for VPN preparation or keystore installs. VPN
     * preparation results go straight to VPNManager. Keystore results go to KeyChainManager along
     * with a listener that chains the next step: after the VPN certificate, install the .p12 key;
     * after the key, ask for a certificate choice; after the choice, build the VPN profile and
     * connect.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_PREPARE_VPN_SERVICE) {
            VPNManager.getInstance(this@BravotoVPNActivity)
                .vpnServicePreparationResult(requestCode, resultCode)
        } else {
            val keyChainManagerInstallationListener =
                object : KeyChainManager.KeyChainManagerInstallationListener {
                    override fun certificateInstalled(alias: String) {
                        // Only the certificate whose alias matches the stored VPN certificate
                        // name, ignoring case, continues to the .p12 install; any other alias ends
                        // the chain here.
                        if (alias.equals(
                                SharedPreferencesManager(
                                    this@BravotoVPNActivity
                                )
                                    .getVpnCertificateName(), ignoreCase = true
                            )
                        ) {
                            //install .p12
                            try {
                                // Releases a lock left from an earlier pass before creating a new
                                // one, so at most one lock is held by this field.
                                if (wakeLock != null && wakeLock!!.isHeld) {
                                    wakeLock!!.release()
                                    wakeLock = null
                                }
                                val pm =
                                    getSystemService(Context.POWER_SERVICE) as PowerManager
                                // The lock is acquired before the p12 install and released when
                                // the install fails, when certificate choice succeeds or fails,
                                // or in onDestroy.
                                wakeLock = pm.newWakeLock(
                                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                                            PowerManager.ACQUIRE_CAUSES_WAKEUP,
                                    "tag"
                                )
                                wakeLock!!.acquire()
                                // The alias passed to installPrivateKey is the file name without
                                // its directory and extension, from FilenameUtils.getBaseName; for
                                // example a stored path ending in device.p12 gives the alias
                                // device.
                                val file = File(
                                        SharedPreferencesManager(
                                            this@BravotoVPNActivity
                                        ).getP12Path()
                                    )
                                // Guava's asByteSource(...).openStream() opens the file for
                                // reading; a missing or unreadable file throws an IOException, and
                                // the catch below then releases the lock.
                                val stream = com.google.common.io.Files.asByteSource(file).openStream()
                                KeyChainManager.getInstance(this@BravotoVPNActivity)
                                    .installPrivateKey(this@BravotoVPNActivity, stream,
                                        org.apache.commons.io.FilenameUtils.getBaseName(
                                            file.absolutePath
                                        ))
                            } catch (e: IOException) {
                                e.printStackTrace()
                                if (wakeLock != null && wakeLock!!.isHeld) {
                                    wakeLock!!.release()
                                    wakeLock = null
                                }
                            }

                        }
                    }

                    override fun privateKeyInstalled(alias: String?) {
                        KeyChainManager.getInstance(this@BravotoVPNActivity)
                            .chooseCertificate(this@BravotoVPNActivity,
                                object : KeyChainManager.KeyChainManagerTrustedCertificateEntryChooseListener {
                                    override fun trustedCertificateChosen(certificateEntry: TrustedCertificateEntry) {
                                        if (wakeLock != null && wakeLock!!.isHeld) {
                                            wakeLock!!.release()
                                            wakeLock = null
                                        }
                                        // showLoading is wrapped in runOnUiThread, and the profile
                                        // configuration and connection are handed to
                                        // AsynchronousExecution instead of running inside the
                                        // callback.
                                        runOnUiThread { showLoading() }
                                        AsynchronousExecution().post {
                                            val vpnManager =
                                                VPNManager.getInstance(
                                                    this@BravotoVPNActivity
                                                )
                                            vpnManager.addVpnProfile(vpnManager.configureVpnProfile())
                                            vpnManager.startConnection(this@BravotoVPNActivity)
                                        }
                                    }

                                    override fun failChoseTrustedCertificate() {
                                        if (wakeLock != null && wakeLock!!.isHeld) {
                                            wakeLock!!.release()
                                            wakeLock = null
                                        }
                                        // Both chooser failure overloads do the same cleanup: they
                                        // drop the lock and hide the loading UI.
                                        dismissLoading()
                                    }

                                    override fun failChoseTrustedCertificate(e: Exception) {
                                        if (wakeLock != null && wakeLock!!.isHeld) {
                                            wakeLock!!.release()
                                            wakeLock = null
                                        }
                                        dismissLoading()
                                    }
                                })
                    }

                    // A failed install of either keystore ends the chain with the same cleanup.
                    override fun failInstallingCertificate() {
                        if (wakeLock != null && wakeLock!!.isHeld) {
                            wakeLock!!.release()
                            wakeLock = null
                        }
                        dismissLoading()
                    }
                }
            // The install outcome is reduced to a RESULT_OK check before it is handed to
            // KeyChainManager with the shared listener; request codes other than the two keystore
            // ones pass nothing on.
            if (requestCode == REQUEST_CODE_INSTALL_KEYSTORE_P12) {
                KeyChainManager.getInstance(this@BravotoVPNActivity)
                    .p12KeystoreInstallationResult(resultCode == RESULT_OK, keyChainManagerInstallationListener)
            } else if (requestCode == REQUEST_CODE_INSTALL_KEYSTORE_CER) {
                KeyChainManager.getInstance(this@BravotoVPNActivity)
                    .cerKeystoreInstallationResult(resultCode == RESULT_OK, keyChainManagerInstallationListener)

            }
        }
        // Runs for every request code, including the VPN preparation result, so a configuration
        // update flagged in the meantime reloads the Linphone core once.
        val app = application as BravotoApp
        if (app.isConfigurationUpdated) {
            app.isConfigurationUpdated = false
            BravotoSDKManager.getInstance(this@BravotoVPNActivity).reloadLinphoneCore()
        }
    }

    /**
     * Does not look at which permissions were granted: on API 23 and above every result shows a
     * dialog offering the notification policy access settings, and the negative button only
     * dismisses it.
     */
    public override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        //check notification access
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AlertDialog.Builder(this)
                .setMessage(R.string.audio_isolation_access)
                .setPositiveButton(R.string.ok) { dialog, _ ->
                    startActivity(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.do_not_grant) { dialog, _ -> dialog.dismiss() }
                .create().show()
        }
    }

    /**
     * Requests storage and audio together, with request code 0, if either one is missing; the
     * answer arrives in onRequestPermissionsResult. Below API 23 nothing is requested.
     */
    protected fun checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO
                    ),
                    0
                )
            }
        }
    }

    override fun onDestroy() {
        // unregisterBravotoReceiver checks the receivers list, so this does nothing on unpaired
        // devices where registerMainReceiver never ran.
        unregisterMainReceiver()
        if (wakeLock != null && wakeLock!!.isHeld) {
            wakeLock!!.release()
            wakeLock = null
        }
        val app = this.applicationContext as BravotoApp
        app.removeVpnStatusListener(this)
        super.onDestroy()
    }


    private fun registerMainReceiver() {
        // Creates the keep-alive receiver for KeepAliveBroadcastReceiver.INTENT_KEEPALIVE and
        // stores it in receiver, so unregisterMainReceiver can find it.
        receiver = KeepAliveBroadcastReceiver(this)
        registerBravotoReceiver(receiver, IntentFilter(KeepAliveBroadcastReceiver.INTENT_KEEPALIVE))
    }


    /**
     * A null receiver or filter makes this a no-op; otherwise it registers the receiver and
     * records it once, so registering the same instance again adds no duplicate list entry.
     */
    private fun registerBravotoReceiver(broadcastReceiver: BroadcastReceiver?, filter: IntentFilter?) {
        if (broadcastReceiver != null && filter != null) {
            registerReceiver(broadcastReceiver, filter)
            if (!receivers.contains(broadcastReceiver)) {
                receivers.add(broadcastReceiver)
            }
        }
    }

    private fun unregisterMainReceiver() {
        unregisterBravotoReceiver(receiver)
    }

    /**
     * Current keep-alive receiver, written by registerMainReceiver and read by
     * unregisterMainReceiver.
     */
    private var receiver: KeepAliveBroadcastReceiver? = null

    /**
     * Unregisters only receivers recorded in receivers and removes them from the list, so a second
     * call for the same receiver does nothing.
     */
    private fun unregisterBravotoReceiver(broadcastReceiver: BroadcastReceiver?){
        if (broadcastReceiver != null && receivers.contains(broadcastReceiver)) {
            unregisterReceiver(broadcastReceiver)
            receivers.remove(broadcastReceiver)
        }
    }

    /**
     * Declared final, so subclasses get status only through vpnStateChanged, and only for events
     * that the two UNREACHABLE fallback branches below do not consume.
     */
    final override fun vpnStatusChanged(state: VpnStateService.State, error: VpnStateService.ErrorState) {
        val sharedPreferencesManager = SharedPreferencesManager(this@BravotoVPNActivity)
        //restore VPN connection using default gateway?
        if (error == VpnStateService.ErrorState.UNREACHABLE && sharedPreferencesManager.getUseWanIpConnection()) {
            // First UNREACHABLE while WAN use is on: turn WAN use off, stop the VPN and restart it
            // 100 ms later. Example: right after onStart (WAN on, gateway not restored), one
            // UNREACHABLE lands here; the next UNREACHABLE falls to the following branch.
            sharedPreferencesManager.setUseWanIpConnection(false)
            sharedPreferencesManager.setShouldClearVPNData(false)
            BravotoSDKManager.getInstance(this@BravotoVPNActivity).stopVPNConnection()

            // The delayed restart marks the private key as selected, so startVPNConnection goes
            // straight to the SDK manager, and it only starts if the stop has brought the status
            // to DISABLED by then.
            Handler().postDelayed({
                runOnUiThread {
                    SharedPreferencesManager(this@BravotoVPNActivity).setPrivateKeySelected(true)
                    val app = this@BravotoVPNActivity.application as BravotoApp
                    if (app.vpnStatus === VpnStateService.State.DISABLED) {
                        startVPNConnection()
                    }
                }
            }, 100)
        } else if ((error == VpnStateService.ErrorState.UNREACHABLE && !sharedPreferencesManager.getDefaultGatewayRestored())) {
            // A further UNREACHABLE, with WAN use already off and the default gateway not marked
            // restored, switches VPNManager to the default gateway; neither UNREACHABLE branch
            // notifies the subclass.
            setDefaultGateway()
        } else {
            // Every other event reaches the subclass before the CONNECTED handling below.
            vpnStateChanged(state, error)
            if (error === VpnStateService.ErrorState.NO_ERROR) {
                //On connected
                if (state == VpnStateService.State.CONNECTED) {
                    sharedPreferencesManager.setShouldClearVPNData(true)
                    // Linphone is started once the tunnel is up, and isReady keeps it from being
                    // started again while it is already running.
                    if (!LinphoneService.isReady()) {
                        LinphoneService.startService(this@BravotoVPNActivity)
                    }

                    val app = application as BravotoApp
                    // A notification parked on the application comes before currentNotification:
                    // it goes through manageIncomingCall with its stored type, then both fields
                    // are cleared, with -1 as the empty type.
                    val bundle: Bundle? = app.pendingNotification
                    if (bundle == null) {
                        // Without a parked bundle, a valid currentNotification opens a call unless
                        // avoidCallLaunch is set; either way avoidCallLaunch ends false and
                        // currentNotification ends null.
                        if (currentNotification != null && currentNotification!!.isValid()) {
                            if (!avoidCallLaunch) {
                                avoidCallLaunch = false
                                val notification = currentNotification!!
                                // Cleared before openCall, so a status event that arrives during
                                // openCall cannot open the same call again.
                                currentNotification = null
                                openCall(notification)
                            }
                            avoidCallLaunch = false
                        }
                        currentNotification = null
                    } else {
                        val notificationObject = NotificationObject.fromBundle(bundle)
                        manageIncomingCall(
                            app.pendingNotificationType, notificationObject
                        )
                        app.pendingNotification = null
                        app.pendingNotificationType = -1
                    }

                    // Stores the connect time in wall-clock milliseconds; the error branch below
                    // compares it with the boot time.
                    SharedPreferencesManager(this@BravotoVPNActivity).setLastConnection(System.currentTimeMillis())
                }
            } else {
                //restore VPN profile
                if (SharedPreferencesManager(this@BravotoVPNActivity).isPaired()) {
                    // Boot time in wall-clock milliseconds, now minus uptime. Example: now
                    // 1,000,000 and 300,000 since boot gives 700,000, so a last connection at
                    // 650,000 happened before this boot.
                    val bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime()
                    // A paired device with no connection since boot that reports an error while
                    // CONNECTING gets its VPN profile rebuilt and reconnected after 500 ms, on a
                    // Timer thread.
                    if (SharedPreferencesManager(this@BravotoVPNActivity).getLastConnection() < bootTime && state == VpnStateService.State.CONNECTING) {
                        Timer().schedule(object : TimerTask() {
                            override fun run() {
                                val vpnManager =
                                    VPNManager.getInstance(this@BravotoVPNActivity)
                                vpnManager.addVpnProfile(vpnManager.configureVpnProfile())
                                vpnManager.startConnection(this@BravotoVPNActivity)
                            }
                        }, 500)
                    }
                } else if (LinphoneManager.isInstanced()) {
                    // An unpaired device that reports an error unlinks through the live
                    // LinphoneManager if one exists, otherwise through the static unlink with this
                    // context.
                    LinphoneManager.getInstance()?.unlinkDevice()
                } else {
                    LinphoneManager.unlinkDevice(this@BravotoVPNActivity)
                }
            }
        }
    }

    /**
     * Both gateway helpers delegate to VPNManager.setDefaultGateway: true from the UNREACHABLE
     * branch, false from onStart.
     */
    private fun setDefaultGateway(){
        VPNManager.getInstance(this).setDefaultGateway(true)
    }

    private fun setLocalGateway(){
        VPNManager.getInstance(this).setDefaultGateway(false)
    }

    /**
     * Starts the VPN directly once a private key is selected. Otherwise it walks the keychain:
     * install the bundled certificate if it is missing, install the .p12 key if the certificate
     * exists but the key does not, or choose the certificate and connect if both exist.
     */
    fun startVPNConnection() {
        if (SharedPreferencesManager(
                this@BravotoVPNActivity
            ).isPrivateKeySelected()
        ) {
            val bravoto = BravotoSDKManager.getInstance(this@BravotoVPNActivity)
            bravoto.startVPNConnection()
        } else {
            KeyChainManager.getInstance(this@BravotoVPNActivity)
                .checkCertificateState(object : KeyChainManager.KeyChainManagerCheckStateListener {
                    override fun certificateState(exist: Boolean) {
                        if (exist) {
                            KeyChainManager.getInstance(this@BravotoVPNActivity)
                                .checkPrivateKeyState(object : KeyChainManager.KeyChainManagerCheckStateListener {
                                    override fun certificateState(exist: Boolean) {
                                        if (exist) {
                                            // Both present: the choice releases any held lock,
                                            // then configures and starts the VPN inside the
                                            // callback, whereas onActivityResult posts this step
                                            // to AsynchronousExecution.
                                            KeyChainManager.getInstance(this@BravotoVPNActivity).chooseCertificate(this@BravotoVPNActivity,
                                                object : KeyChainManager.KeyChainManagerTrustedCertificateEntryChooseListener {
                                                    override fun trustedCertificateChosen(certificateEntry: TrustedCertificateEntry) {
                                                        if (wakeLock != null && wakeLock!!.isHeld) {
                                                            wakeLock!!.release()
                                                            wakeLock = null
                                                        }
                                                        val vpnManager =
                                                            VPNManager.getInstance(
                                                                this@BravotoVPNActivity
                                                            )
                                                        vpnManager.addVpnProfile(vpnManager.configureVpnProfile())
                                                        vpnManager.startConnection(this@BravotoVPNActivity)
                                                    }

                                                    override fun failChoseTrustedCertificate() {
                                                        if (wakeLock != null && wakeLock!!.isHeld) {
                                                            wakeLock!!.release()
                                                            wakeLock = null
                                                        }
                                                    }

                                                    override fun failChoseTrustedCertificate(e: Exception) {
                                                        if (wakeLock != null && wakeLock!!.isHeld) {
                                                            wakeLock!!.release()
                                                            wakeLock = null
                                                        }
                                                    }
                                                })
                                        } else {
                                            try {
                                                // The lock is renewed before the key install and, as
                                                // in onActivityResult, released by the chooser
                                                // callbacks or by the IOException path.
                                                if (wakeLock != null && wakeLock!!.isHeld) {
                                                    wakeLock!!.release()
                                                    wakeLock = null
                                                }
                                                val pm =
                                                    getSystemService(Context.POWER_SERVICE) as PowerManager
                                                wakeLock = pm.newWakeLock(
                                                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                                                            PowerManager.ACQUIRE_CAUSES_WAKEUP,
                                                    "tag"
                                                )
                                                wakeLock!!.acquire()
                                                // A null p12 path skips the install and releases
                                                // the wake lock acquired above.
                                                dismissLoading()
                                                val p12Path =
                                                    SharedPreferencesManager(
                                                        this@BravotoVPNActivity
                                                    )
                                                        .getP12Path()
                                                if (p12Path != null) {
                                                    val file = File(p12Path)
                                                    val stream =
                                                        com.google.common.io.Files.asByteSource(
                                                            file
                                                        ).openStream()
                                                    // installPrivateKey gets the open stream and the
                                                    // file's base name as the alias, in the same way as
                                                    // the onActivityResult path.
                                                    KeyChainManager.getInstance(
                                                        this@BravotoVPNActivity
                                                    )
                                                        .installPrivateKey(
                                                            this@BravotoVPNActivity,
                                                            stream!!,
                                                            org.apache.commons.io.FilenameUtils.getBaseName(
                                                                file.absolutePath
                                                            )
                                                        )
                                                } else {
                                                    wakeLock!!.release()
                                                    wakeLock = null
                                                }
                                            } catch (e: IOException) {
                                                e.printStackTrace()
                                                if (wakeLock != null && wakeLock!!.isHeld) {
                                                    wakeLock!!.release()
                                                    wakeLock = null
                                                }
                                            }

                                        }
                                    }

                                })
                        } else {
                            // Certificate missing: install the bundled asset; an IOException is
                            // printed, and no VPN start is attempted on this call.
                            try {
                                val stream = assets.open("certificate.cer")
                                KeyChainManager.getInstance(this@BravotoVPNActivity).installCertificate(
                                    this@BravotoVPNActivity,
                                    stream!!
                                )
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }

                        }
                    }

                })
        }
    }

    /**
     * Asks the Mensamatic endpoint about the stored hardware id, and does nothing when no id is
     * stored or the call fails. optBoolean defaults to false, so {"Attributes":{"Enabled":false}}
     * and {"Attributes":{}} both delete the Firebase token, while a response with no Attributes
     * object gives null and keeps it.
     */
    private fun checkDeviceRegistration() {
        val hardwareId = SharedPreferencesManager(this).getHardwareId()
        if (hardwareId != null) {
            MensamaticAPIInteractor(this).getMensamaticDeviceEndpoint(hardwareId,
                object : SDKAPIInteractor.APIResponseDataCallback {
                    override fun onResponse(success: Boolean, data: Any?, error: String?) {
                        if (success && data != null) {
                            val attributes = (data as JSONObject).optJSONObject("Attributes")
                            val enabled = attributes?.optBoolean("Enabled")
                            if (enabled == false) {
                                deleteFirebaseToken()
                            }
                        }
                    }
                })
        }
    }

    private fun deleteFirebaseToken() {
        // Runs through ProcessDispatcher in the background because deleteInstanceId blocks;
        // reading instanceId afterwards asks Firebase for a fresh id.
        ProcessDispatcher.dispatchBackgroundProcess({
            FirebaseInstanceId.getInstance().deleteInstanceId()
            FirebaseInstanceId.getInstance().instanceId
        })
    }

    fun linkDeviceWithUrl(url: String) {
        // Stores the URL and pairs with it at once.
        linkUrl = url

        tryPairing()
    }

    /**
     * Unlinks any current device first, which also drops the keep-alive receiver, and resets the
     * Firebase token. Then it links: success re-registers the receiver, starts the VPN and
     * notifies the subclass; failure passes the error to deviceLinkingFailed.
     */
    private fun tryPairing() {
        unlinkCurrentDevice()

        deleteFirebaseToken()

        BravotoSDKManager.getInstance(this@BravotoVPNActivity).linkWithUrl(linkUrl, {
            registerMainReceiver()
            startVPNConnection()
            deviceLinked()
        }, {  error -> deviceLinkingFailed(error) })
    }

    fun unlinkCurrentDevice() {
        // Unregistering afterwards leaves receivers unchanged when no keep-alive receiver is
        // registered.
        BravotoSDKManager.getInstance(this@BravotoVPNActivity).unlinkDevice()
        unregisterMainReceiver()
    }

    private fun manageIncomingCall(notificationAction: Int, notificationObject: NotificationObject) {
        // Invalid notifications are dropped; for an incoming call, the posted notification with id
        // 200 is removed before the delayed dispatch.
        if (!notificationObject.isValid()) return
        if (notificationObject.category === NotificationObject.Category.INCOMING_CALL) {
            NotificationHelper.removeNotification(this@BravotoVPNActivity, 200)
        }
        currentNotification = null

        // After 100 ms, action 100 opens the call unless avoidCallLaunch is set; action 300 hands
        // the notification to CallManager, hangs up and stops Linphone ringing; any other action
        // does nothing.
        Handler().postDelayed({
            if (notificationAction == 100) {
                Log.d("VPN", "Show call activity")
                if (!avoidCallLaunch) {
                    avoidCallLaunch = false
                    openCall(notificationObject)
                }
            } else if (notificationAction == 300) {
                Log.d("VPN", "dismiss call")
                CallManager.getInstance(this@BravotoVPNActivity)
                        .setIncomingNotification(notificationObject)
                CallManager.getInstance(this@BravotoVPNActivity).hungup()
                LinphoneManager.getInstance()?.stopRinging()
            }
        }, 100)
    }

    /**
     * Subclass hooks: vpnStateChanged gets statuses that pass the gateway fallback, the
     * content-view pair is chosen in onCreate from the pairing state, showLoading and
     * dismissLoading bracket the certificate flow, and the link callbacks report the tryPairing
     * result.
     */
    abstract fun vpnStateChanged(state: VpnStateService.State, error: VpnStateService.ErrorState)
    abstract fun setPairedContentView()
    abstract fun setUnpairedContentView()
    abstract fun dismissLoading()
    abstract fun deviceLinkingFailed(error: Error)
    abstract fun deviceLinked()
    abstract fun showLoading()

    /**
     * Dispatches by category: incoming calls open at once whatever the VPN state is, second calls
     * are handed to the SDK manager before the subclass hook, and NONE is ignored.
     */
    override fun onNotificationReceived(remoteMessage: NotificationObject) {
        when (remoteMessage.category) {
            NotificationObject.Category.INCOMING_CALL -> openCall(remoteMessage)
            NotificationObject.Category.SECOND_CALL -> {
                BravotoSDKManager
                    .getInstance(this@BravotoVPNActivity)
                    .setIncomingSecondCallNotification(remoteMessage)
                secondCall(remoteMessage)
            }
            NotificationObject.Category.MISSED_CALL -> missedCall(remoteMessage)
            NotificationObject.Category.END_CALL -> endCall(remoteMessage)
            NotificationObject.Category.NONE -> { }
        }
    }

    /**
     * openCall must be implemented; the other call hooks do nothing unless overridden.
     */
    abstract fun openCall(callData: NotificationObject)
    open fun secondCall(callData: NotificationObject) { }
    open fun missedCall(callData: NotificationObject) { }
    open fun endCall(callData: NotificationObject) { }

    /**
     * Request codes that onActivityResult uses to tell VPN preparation results from certificate
     * and .p12 install results.
     */
    companion object {
        const val REQUEST_CODE_PREPARE_VPN_SERVICE = 13599
        const val REQUEST_CODE_INSTALL_KEYSTORE_CER = 15434
        const val REQUEST_CODE_INSTALL_KEYSTORE_P12 = 12459
    }
}
