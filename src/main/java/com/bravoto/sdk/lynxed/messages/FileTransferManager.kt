package com.bravoto.sdk.lynxed.messages

import android.graphics.Bitmap

class FileTransferManager(val desKey: String,
                          val vivoIp: String) {
    private val handler = FileHandler(desKey, vivoIp)

    interface FileTransferListener {
        fun onReceive(bitmap: Bitmap?)
        fun onError(e: Exception?)
    }

    var listener: FileTransferListener? = null

    /**
     * Registers a listener that reads the current listener only when a result arrives, so a null
     * listener drops it, then asks the panel for the file. This blocks until the download ends.
     */
    internal fun downloadFile(filename: String, port: Int) {
        handler.setListener(object : FileHandler.FileHandlerListener {
            override fun onReceive(bitmap: Bitmap?) {
                listener?.onReceive(bitmap)
            }

            override fun onError(e: Exception?) {
                listener?.onError(e)
            }

        })
        handler.downloadFile(filename, port)
    }
}
