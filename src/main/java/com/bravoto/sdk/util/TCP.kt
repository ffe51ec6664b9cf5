package com.bravoto.sdk.util

import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Receives a file the door panel streams over TCP: everything read until the panel closes the
 * connection is written to the local file.
 */
object TCP {
    private const val TIMEOUT = 5000

    @JvmStatic
    @Throws(IOException::class)
    fun receive(ip: String, port: Int, localFilePath: String) {
        val file = File(localFilePath)
        file.parentFile?.mkdirs()
        Socket().use { socket ->
            socket.connect(InetSocketAddress(ip, port), TIMEOUT)
            socket.soTimeout = TIMEOUT
            file.outputStream().use { socket.getInputStream().copyTo(it) }
        }
    }
}
