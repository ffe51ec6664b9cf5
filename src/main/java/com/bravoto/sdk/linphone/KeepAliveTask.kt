/*
 * Runs one keep-alive check over the VPN and reports the pairing status through
 * KeepAliveTaskListener. run checks that the VPN is connected, has modifyLinphonerc point
 * linphone's nat_address at the VPN address when it differs from the stored one, then has
 * doKeepAlive store that address and ask PairStatusManager for the status. The listener gets at
 * most one result per run, and none when the rewrite fails.
 */
package com.bravoto.sdk.linphone

import android.content.Context
import android.util.Log

import com.bravoto.sdk.BravotoSDKManager
import com.bravoto.sdk.common.BravotoApp
import com.bravoto.sdk.lynxed.linphone_wrapper.LinphoneManager
import com.bravoto.sdk.lynxed.messages.PairStatusManager
import com.bravoto.sdk.util.*
import com.bravoto.sdk.vpn.VpnHelper
import com.bravoto.sdk.vpn.strongswan.logic.VpnStateService

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.net.InetAddress

import org.linphone.core.LinphoneCoreException

class KeepAliveTask(val context: Context): Runnable {

    /**
     * Receives the result of run; setting it to null, as KeepAliveTaskHandlerManager does, makes a
     * running task's result go nowhere.
     */
    internal var keepAliveTaskListener: KeepAliveTaskListener? = null

    override fun run() {
        // Error is what gets reported when the VPN is not connected or has no address, since the
        // block below is then skipped.
        var pairingState: PairStatusManager.Status = PairStatusManager.Status.Error
        val preferencesManager = SharedPreferencesManager(context)
        val appContext = context.applicationContext as BravotoApp

        val vpnIp = VpnHelper.getVPNip()
        if (appContext.vpnStatus == VpnStateService.State.CONNECTED && vpnIp != null) {
            if (preferencesManager.vpnIp == null || preferencesManager.vpnIp != vpnIp.hostAddress) {
                // A failed rewrite ends the run without any call to the listener, so a caller has
                // to rely on its own timeout.
                if(!modifyLinphonerc(vpnIp.hostAddress!!)) return
            }

            // A null status means doKeepAlive already reported Error, so returning here avoids a
            // second notification.
            pairingState = doKeepAlive(vpnIp, preferencesManager) ?: return
        }

        keepAliveTaskListener?.onPairingResult(this, pairingState)
    }

    // Rewrites the linphone config with the given address as nat_address and reloads linphone.
    private fun modifyLinphonerc(ip: String): Boolean {
        var bufferedReader: BufferedReader? = null
        var bufferedWriter: BufferedWriter? = null
        // With no linphone instance or no config file there is nothing to rewrite, and true lets
        // the keep-alive go on.
        val sourceFileName = LinphoneManager.getInstance()?.linphoneConfigFile ?: return true
        val tempTargetFileName = "${sourceFileName}_temp"
        try {
            bufferedReader = BufferedReader(FileReader(sourceFileName))
            bufferedWriter = BufferedWriter(FileWriter(tempTargetFileName))

            var result: String? = null
            bufferedReader.readLines().forEach { line ->
                if (line.startsWith("nat_address")) {
                    result = "nat_address=$ip"
                } else {
                    result = line
                }
                bufferedWriter.write("$result\n")
            }
            bufferedWriter.flush()
        } catch (exception: Exception) {
            // The original config stays when it cannot be read or the copy cannot be written.
            Log.e("KeepAliveTask", exception.message, exception)
            return false
        } finally {
            try {
                bufferedReader?.close()
            } catch (fileException: IOException) {
                Log.e("KeepAliveTask", "Error al cerrar el fichero de lectura", fileException)
            }
            try {
                bufferedWriter?.close()
            } catch (fileException: IOException) {
                Log.e("KeepAliveTask", "Error al cerrar el fichero de salida", fileException)
            }
        }

        val originalFile = File(sourceFileName)
        val temporalFile = File(tempTargetFileName)

        originalFile.delete()
        temporalFile.renameTo(originalFile)

        try {
            // Reloading applies the new nat_address; a LinphoneCoreException is only logged and
            // the method still returns true.
            if (LinphoneManager.isInstanced()) {
                LinphoneManager.getInstance()?.initLiblinphone(context.applicationContext)
            }
        } catch (e: LinphoneCoreException) {
            Log.e("KeepAliveTask", e.message, e)
        }

        return true
    }

    // Returns null when the listener has already been notified.
    private fun doKeepAlive(vpnIp: InetAddress, preferencesManager: SharedPreferencesManager): PairStatusManager.Status? {
        var pairingState: PairStatusManager.Status
        // Stored before the request, so the next run with the same address skips the config
        // rewrite even if this request fails.
        preferencesManager.vpnIp = vpnIp.hostAddress
        SharedPreferencesManager(context).vpnData.ipVPN = vpnIp

        val pairStatusManager = PairStatusManager(
            preferencesManager.desKey!!,
            vpnIp.hostAddress,
            preferencesManager.vivoUser!!,
            preferencesManager.vivoPassword!!,
            preferencesManager.deviceName!!,
            preferencesManager.hardwareId!!,
            BravotoSDKManager.mensamaticAppId!!
        )

        Log.i("KeepAliveTask", "EBT Sending command to check pair status...")
        if (preferencesManager.license == null) {
            keepAliveTaskListener?.onPairingResult(this, PairStatusManager.Status.Error)
            return null
        }
        pairingState = pairStatusManager.requestPairStatus(preferencesManager.rlynxIp!!,
            preferencesManager.license?.typeCapability!!)
        Log.i("KeepAliveTask", "EBT pairingState:$pairingState")

        // 403 is only logged and returned as is; 0 gets exactly one more request, and that second
        // result is returned whatever it is.
        when (pairingState.value) {
            403 -> {
                Log.i("KeepAliveTask", "EBT setting UNLINKED...")
            }
            0 -> {
                Log.i("KeepAliveTask", "EBT Retrying KeppAlive")
                pairingState = pairStatusManager.requestPairStatus(preferencesManager.rlynxIp!!, preferencesManager.license?.typeCapability!!)
                Log.i("KeepAliveTask", "EBT pairingState:$pairingState")
            }
        }
        return pairingState
    }

    interface KeepAliveTaskListener {
        fun onPairingResult(sender: KeepAliveTask, keepAliveResult: PairStatusManager.Status)
    }

}
