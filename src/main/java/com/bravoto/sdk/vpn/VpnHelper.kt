/*
 * Detects an active VPN by looking for an IPv4 address on a network interface whose name begins
 * with tun. The internal getVPNip lists the device interfaces and passes them to the private
 * overload, and isVPNconnected reduces the result to a boolean.
 */
package com.bravoto.sdk.vpn

import android.util.Log

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections

/**
 * The private constructor leaves only the companion functions for use.
 */
class VpnHelper private constructor() {

    companion object {
        private const val INTENT_VIEW = "android.intent.action.VIEW"

        /**
         * Get the first IPv4 address of a "tun" interface
         *
         * @param allInterfaces network interfaces to search
         * @return  address or null
         */
        private fun getVPNip(allInterfaces: List<NetworkInterface>): InetAddress? {
            try {
                val vpnInterfaces = ArrayList<NetworkInterface>()
                for (intf in allInterfaces) {
                    val name = intf.name
                    if (name.startsWith("tun")) {
                        vpnInterfaces.add(intf)
                    }
                }
                for (intf in vpnInterfaces) {
                    val enumIpAddr = intf.inetAddresses
                    while (enumIpAddr.hasMoreElements()) {
                        val inetAddress = enumIpAddr.nextElement()
                        // IPv6 addresses are skipped.
                        if (inetAddress is Inet4Address) {
                            return inetAddress
                        }
                    }
                }
            } catch (ex: Exception) {
                // Any exception while reading interfaces is logged and leads to a null result.
                Log.e("IP Address", ex.toString())
            }

            return null
        }

        /**
         * Get the VPN IPv4 address from the device network interfaces
         *
         * @return inet address or null
         */
        internal fun getVPNip(): InetAddress? {
            try {
                val allInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
                return getVPNip(allInterfaces)
            } catch (ex: SocketException) {
                Log.e("IP GET", ex.message, ex)
            }

            return null
        }

        /**
         * Reports false both when no tun interface has an IPv4 address and when listing the
         * interfaces fails with SocketException, since both give null.
         */
        internal fun isVPNconnected(): Boolean {
            return getVPNip() != null
        }

    }

}
