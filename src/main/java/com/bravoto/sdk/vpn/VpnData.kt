/*
 * Holds the connection details collected for a VPN: credentials, certificate material, server
 * identifiers and several addresses. Address fields are filled through internal string setters
 * that resolve with InetAddress.getByName and fall back to null, logging a warning when a lookup
 * fails. toString joins most fields into one semicolon-separated line.
 */
package com.bravoto.sdk.vpn

import android.util.Log

import java.net.InetAddress
import java.net.UnknownHostException

/**
 * Class that represents a data needed by the SDK to create a connection with the VPN.
 */
class VpnData {
    var username: String? = null
    var password: String? = null
    var deskey: String? = null
    var ipRlynx: InetAddress? = null
    var wanIp: InetAddress? = null
    var wannetMask: InetAddress? = null
    var ipVivo: InetAddress? = null
    var ipVPN: InetAddress? = null
    var caCert: String? = null
    var key: String? = null
    var cert: String? = null
    /**
     * toString prints each entry followed by a pipe.
     */
    var options = ArrayList<String>()
    var hostVPN: String? = null
    var server: String? = null
    var local: String? = null
    var remote: String? = null
    var installation: String? = null
    var block: String? = null
    var homeNumber: String? = null
    var deviceName: String? = null

    /**
     * A missing or empty string, or one that cannot be resolved, leaves the field null; the
     * unresolved one logs a warning. A hostname rather than a literal address triggers a DNS
     * lookup, which blocks the calling thread.
     */
    internal fun setIpRlynx(ipRlynx: String?) {
        try {
            this.ipRlynx = if (ipRlynx.isNullOrEmpty()) null else InetAddress.getByName(ipRlynx)
        } catch (e: UnknownHostException) {
            Log.w(IP_ERROR, IP_ERROR, e)
            this.ipRlynx = null
        }
    }

    internal fun setWanIp(wanip: String?) {
        try {
            wanIp = if (wanip.isNullOrEmpty()) null else InetAddress.getByName(wanip)
        } catch (e: UnknownHostException) {
            Log.w(IP_ERROR, IP_ERROR, e)
            wanIp = null
        }
    }

    internal fun setWannetMask(wannetMask: String?) {
        try {
            this.wannetMask = if (wannetMask.isNullOrEmpty()) null else InetAddress.getByName(wannetMask)
        } catch (e: UnknownHostException) {
            Log.w(IP_ERROR, IP_ERROR, e)
            this.wannetMask = null
        }
    }

    /**
     * Follows the same null, empty and failure rules as the other address setters.
     */
    internal fun setIpVivo(ipVivo: String?) {
        try {
            this.ipVivo = if (ipVivo.isNullOrEmpty()) null else InetAddress.getByName(ipVivo)
        } catch (e: UnknownHostException) {
            Log.w(IP_ERROR, IP_ERROR, e)
            this.ipVivo = null
        }
    }

    /**
     * deskey, wanIp, wannetMask, ipVPN, hostVPN and deviceName are left out, and null fields print
     * as null. The IpSGM label carries ipRlynx.
     */
    override fun toString(): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append("UserName=").append(username)
                .append(";Password=").append(password)
                .append(";IpSGM=").append(ipRlynx)
                .append(";IpVivo=").append(ipVivo)
                .append(";Options=")
        // Every option gets a trailing pipe, so options a and b print as a|b|, and an empty list
        // prints nothing before ;CaCert=.
        for (option in options) {
            stringBuilder.append(option).append("|")
        }
        stringBuilder.append(";CaCert=").append(caCert)
                .append(";Cert=").append(cert)
                .append(";Key=").append(key)
                .append(";Server=").append(server)
                .append(";Local=").append(local)
                .append(";Remote=").append(remote)
                .append(";Installation=").append(installation)
                .append(";Block=").append(block)
                .append(";Homenumber=").append(homeNumber)

        return stringBuilder.toString()
    }


    companion object {
        /**
         * Serves as both the log tag and the message in the address setters.
         */
        private var IP_ERROR = "IP no encontrada"
    }

}
