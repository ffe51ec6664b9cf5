package com.bravoto.sdk

import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream

/**
 * Unpacks a downloaded pairing zip file into the folder that holds it.
 */
class ConfigFileExtractor(private val zipFilePath: String) {

    /** Null on success, else what went wrong. */
    fun unzip(): String? {
        val folder = File(zipFilePath).parentFile ?: return "No folder for $zipFilePath"
        return try {
            ZipInputStream(File(zipFilePath).inputStream()).use { zip ->
                generateSequence { zip.nextEntry }.filter { !it.isDirectory }.forEach { entry ->
                    val file = File(folder, entry.name)
                    file.parentFile?.mkdirs()
                    file.outputStream().use { zip.copyTo(it) }
                }
            }
            null
        } catch (e: IOException) {
            e.message ?: e.toString()
        }
    }
}
