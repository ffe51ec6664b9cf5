/*
 * Encrypts and decrypts byte arrays with triple DES under a key taken from a string, and decrypts
 * a stream into a file with single DES. encrypt and decrypt share initCrypt and one
 * transformation, and both return null instead of throwing when a GeneralSecurityException occurs.
 * decryptStream writes through a cipher stream and deletes its output file if anything fails.
 */
package com.bravoto.sdk.lynxed.util

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESedeKeySpec
import javax.crypto.spec.SecretKeySpec

/** Class with all functions to encrypt and decrypt 3DES string*/
internal class TripleDESCryptor {

    companion object {

        private const val ENCRYPTION_MODE = "DESede/ECB/PKCS5Padding"
        private val defaultKey = byteArrayOf(0x01, 0x02,
                0x03, 0x04, 0x05, 0x06,
                0x07, 0x08)

        fun encrypt(key3DES : String, message: ByteArray): ByteArray? {
            var encryptedData: ByteArray? = null
            try {
                // initCrypt turns the string into UTF-8 bytes, so a 24-character ASCII key gives
                // exactly 24 bytes; a shorter key makes DESedeKeySpec throw InvalidKeyException,
                // which lands in the catch and yields null.
                val key = initCrypt(key3DES)
                val cipher = Cipher.getInstance(ENCRYPTION_MODE)
                cipher.init(Cipher.ENCRYPT_MODE, key)
                // PKCS5 padding rounds the output up to the next multiple of 8 bytes, so a 10-byte
                // message becomes 16 bytes and a 16-byte message becomes 24.
                encryptedData = cipher.doFinal(message)
            } catch (e: GeneralSecurityException) {
                Log.e("3DES", "Error en la encriptación", e)
            }

            return encryptedData
        }

        fun decrypt(key3DES : String, message: ByteArray): ByteArray? {
            var decryptedData: ByteArray? = null
            try {
                val key = initCrypt(key3DES)
                val cipher = Cipher.getInstance(ENCRYPTION_MODE)
                cipher.init(Cipher.DECRYPT_MODE, key)
                // Input whose length is not a multiple of 8 or whose padding does not check out
                // throws a GeneralSecurityException here, so the result is null.
                decryptedData = cipher.doFinal(message)
            } catch (e: GeneralSecurityException) {
                Log.e("3DES", "Error en la encriptación", e)
            }
            return decryptedData
        }

        /**
         * Decrypts data from an stream with the default key
         * @param inputStream encrypted data stream
         * @param fileName Output file
         */
        @Throws(Exception::class)
        fun decryptStream(inputStream: InputStream, fileName: String) =
            decryptStream(inputStream, fileName, defaultKey)

        /**
         * Decrypts data from an stream
         * @param inputStream encrypted data stream
         * @param fileName Output file
         * @param key DES key
         */
        @Throws(Exception::class)
        fun decryptStream(inputStream: InputStream, fileName: String,
                          key: ByteArray) {
            try {
                val dcp = Cipher.getInstance("DES")
                dcp.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "DES"))

                // The cipher stream is nested inside the file stream, so it closes first and
                // writes its final block before the file closes.
                FileOutputStream(fileName).use { fos ->
                    CipherOutputStream(fos, dcp).use { out ->
                        val buffer = ByteArray(1024)

                        var read = inputStream.read(buffer)
                        // read returns -1 only at end of stream, so a read of 0 bytes just loops
                        // again.
                        while (read >= 0) {
                            out.write(buffer, 0, read)
                            read = inputStream.read(buffer)
                        }
                    }
                }
            } catch (ex : Exception){
                // Removes the partly written file before rethrowing the original exception to the
                // caller.
                File(fileName).delete()
                throw ex
            }
        }

        @Throws(GeneralSecurityException::class)
        private fun initCrypt(key3DES : String) : SecretKey  {
            val keyBytes = key3DES.toByteArray(Charsets.UTF_8)
            val keySpec = DESedeKeySpec(keyBytes)
            val keyFactory = SecretKeyFactory.getInstance("DESede")
            return keyFactory.generateSecret(keySpec)
        }
    }
}
