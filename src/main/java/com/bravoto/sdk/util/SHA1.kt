package com.bravoto.sdk.util

import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * SHA-1 of a file as lower-case hex, the form in which the door panel announces its files.
 */
object SHA1 {
    /** Null when the file cannot be read. */
    @JvmStatic
    fun getSHA1FromFile(path: String): String? = try {
        MessageDigest.getInstance("SHA-1").digest(File(path).readBytes()).joinToString("") { "%02x".format(it) }
    } catch (e: IOException) {
        null
    }
}
