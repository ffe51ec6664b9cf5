/*
 * Stateless static helpers that ask ConnectivityManager and WifiManager about the active
 * connection and the local Wi-Fi address. They also compare two IPv4 addresses under a mask and
 * probe a host by opening a TCP socket. getWifiConnection depends on checkWifiConnection.
 */
package com.bravoto.sdk.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.text.format.Formatter
import android.util.Log
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.experimental.and

class NetworkHelper {

    companion object {



        /**
         * Logs a warning and returns false when there is no active network or it is not connected.
         */
        internal fun checkNetworkConnection(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo
            if(networkInfo == null || !networkInfo.isConnected) {
                Log.w("Connection", "Sin acceso a Internet")
                return false
            }else{
                return true
            }
        }

        internal fun checkWifiConnection(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo

            // True only for a connected active network of Wi-Fi type.
            return (networkInfo != null
                    && networkInfo.isConnected
                    && networkInfo.type == ConnectivityManager.TYPE_WIFI)
        }

        internal fun getWifiConnection(context: Context): WifiInfo? {
            if (checkWifiConnection(context)) {
                val wifiManager = context.applicationContext
                        .getSystemService(Context.WIFI_SERVICE) as WifiManager

                return wifiManager.connectionInfo
            }
            return null
        }


        internal fun checkIpAddressesSameNetwork(ip1:String, ip2:String, mask:String):Boolean{
            val myAddress = InetAddress.getByName(ip1).address
            val hostAddress = InetAddress.getByName(ip2).address
            val maskAddress = InetAddress.getByName(mask).address

            //Calculate the netIds with the mask (only the first four bytes are compared)
            hostAddress.indices.chunked(4)[0].forEach {
                val andMyAddress = myAddress[it] and maskAddress[it]
                val andHostAddress = hostAddress[it] and maskAddress[it]
                if(andMyAddress != andHostAddress)
                    return false
            }
            return true
        }


        internal fun getMyIp(context: Context):String{
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            // Reads the address without first checking for an active Wi-Fi connection, unlike
            // getWifiConnection.
            return Formatter.formatIpAddress(wifiInfo.ipAddress)
        }

        /**
         * True only if a TCP connect succeeds within 2000 ms. A null or empty host, or any
         * IOException, gives false. The socket is closed by use.
         */
        internal fun hostAvailable(host:String?,port: Int = 80):Boolean {
            try {
                if (!host.isNullOrEmpty()) {
                    val sockaddr = InetSocketAddress(host, port)
                    Socket().use { it.connect(sockaddr, 2000) }
                    return true
                }
            } catch (ex: IOException) {

            }
            return false
        }

    }
}
