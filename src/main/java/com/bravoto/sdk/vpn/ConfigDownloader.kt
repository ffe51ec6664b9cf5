/*
 * Fetches a zipped VPN configuration, either from a pairing URL or from a QR-code URL whose "id"
 * query parameter names the file, and unpacks it into an app-private directory. It picks out a
 * .p12 certificate and an .xml description from the extracted files and parses the XML into
 * VpnData. It then decides whether the WAN address can be used directly on the current Wi-Fi and
 * verifies the license before storing the data. Downloads finish asynchronously in interactor
 * callbacks, and each unzip first wipes the previous extraction. Outcomes reach the optional
 * Listener, except license failures, which only show a Toast; startDownloadConfig is a separate
 * path that downloads block data for a stored installation.
 */
package com.bravoto.sdk.vpn

import android.content.Context
import android.net.Uri
import android.net.wifi.WifiInfo
import android.os.Build
import android.util.Log
import android.widget.Toast
import com.bravoto.sdk.ConfigNotRetrievedException
import com.bravoto.sdk.BravotoSDKManager
import com.bravoto.sdk.InvalidUrlException
import com.bravoto.sdk.NoBlockException
import com.bravoto.sdk.NoInstallationIdException
import com.bravoto.sdk.NotDownloadedZipException
import com.bravoto.sdk.R
import com.bravoto.sdk.interactors.PairingZipAPIInteractor
import com.bravoto.sdk.interactors.SDKAPIInteractor
import com.bravoto.sdk.interactors.ZipAPIInteractor
import com.bravoto.sdk.license.model.VerifyError
import com.bravoto.sdk.license.model.VerifyLicenseParams
import com.bravoto.sdk.license.model.VerifyResult
import com.bravoto.sdk.util.SharedPreferencesManager
import com.google.common.io.Files
import okhttp3.ResponseBody
import org.xml.sax.SAXException
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream


/**
 * With a null listener, every success and error report from this class is dropped.
 */
class ConfigDownloader(val context: Context, val listener: Listener?) {

    companion object {
        /**
         * Name of the app-private directory passed to Context.getDir; the stored .p12 path points
         * into it.
         */
        val UNZIP_PATH = "unzip"

        /**
         * verifyURL requires this query parameter, and downloadZipFile forwards its value as the
         * file id.
         */
        private val URL_GET_PARAMETER = "id"
        private val TAG = ConfigDownloader::class.java.name
    }

    /**
     * Passes the URL unchanged to PairingZipAPIInteractor without verifyURL; the archive is
     * handled in the callback.
     */
    internal fun downloadPairingZipFile(url: String) {
        val pairingZipAPIInteractor = PairingZipAPIInteractor(this@ConfigDownloader.context)
            pairingZipAPIInteractor.getZip(url, object : SDKAPIInteractor.APIResponseDataCallback {
                override fun onResponse(success: Boolean, response: Any?, errorMessage: String?) {
                    // Success also requires the response to be a ResponseBody, whose byte stream
                    // is unzipped directly without first saving the archive.
                    if (success && response is ResponseBody) {

                        Log.d(TAG, "on Success")

                        zipDownloaded(response.byteStream())
                    } else {
                        if (errorMessage != null) {
                            Log.e(TAG, errorMessage)
                            listener?.downloadError(Error(context.getString(R.string.error_config_not_retreived), ConfigNotRetrievedException()))
                        }
                    }
                }
            })
        }


    internal fun downloadZipFile(url: String) {

        if (verifyURL(url)) {
            val uri = Uri.parse(url)
            val idFile = uri.getQueryParameter(URL_GET_PARAMETER)
            val port = if (uri.port == -1) 80 else uri.port
            val zipAPIInteractor = ZipAPIInteractor(context, uri?.host ?: "", port)
            zipAPIInteractor.getZip(idFile?:"", object : SDKAPIInteractor.APIResponseDataCallback {
                override fun onResponse(success: Boolean, response: Any?, errorMessage: String?) {
                    if (success && response is ResponseBody) {

                        Log.d(TAG, "on Success")

                        zipDownloaded(response.byteStream())
                    } else {
                        if (errorMessage != null) {
                            Log.e(TAG, errorMessage)
                            listener?.downloadError(Error(context.getString(R.string.error_config_not_retreived), ConfigNotRetrievedException()))
                        }
                    }
                }
            })
        }
    }

    /**
     * Method to verify the URL.
     * @param url URL contained in the QR code
     * @return true if the url is correct, false otherwise
     */
    private fun verifyURL(url: String?) : Boolean {

        Log.i(TAG, "Verificando la url " + url)

        // A null URL is treated as a cancelled scan and reported with the qr_cancel message
        // instead of qr_badFile.
        if (url == null) {
            Log.w(TAG, "Operación cancelada")
            listener?.downloadError(Error(context.getString(R.string.qr_cancel), InvalidUrlException()))
            return false
        }

        val uri = Uri.parse(url)
        if (uri.getEncodedQuery() == null || uri.getQueryParameter(URL_GET_PARAMETER) == null) {
            Log.e(TAG, "URL incorrecta")
            listener?.downloadError(Error(context.getString(R.string.qr_badFile), InvalidUrlException()))
            return false
        }

        return true
    }

    /**
     * Method that unzip the zip file path in a InputStream.
     * @param inputStream Zipped file input stream
     */
    private fun zipDownloaded(inputStream: InputStream) {

        // Every failure in this block, including exceptions rethrown by unzip, ends in the same
        // qr_badFile error to the listener.
        try {
            // getDir creates this app-private directory if it is missing. Files from earlier
            // downloads are removed first, so only this download's files are read.
            val dir = context.getDir(UNZIP_PATH, Context.MODE_PRIVATE)
            dir.listFiles()?.forEach { it.deleteRecursively() }
            // Extraction runs to the end of the stream before any file is inspected.
            unzip(inputStream, dir)

            val dirFiles = File(dir.absolutePath)
            if (dirFiles.exists()) {
                var certFile: File? = null
                var vpnXmlFile: File? = null

                // listFiles order is unspecified. If the archive holds several names containing
                // ".p12" or ".xml", the last one met wins, and contains also matches names such
                // as "a.p12.bak".
                for (file in dirFiles.listFiles()) {

                    // Only the top level of the directory is scanned, so a certificate or XML
                    // extracted into a subfolder is not found.
                    if (file.name.contains(".p12")) {
                        certFile = file
                    } else if (file.name.contains(".xml")) {
                        vpnXmlFile = file
                    }
                }

                // Both files are required; an archive missing either one is reported as a bad
                // file.
                if (certFile != null && vpnXmlFile != null) {

                    val certPath = certFile.path
                    val sharedPreferencesManager = SharedPreferencesManager(context)
                    // The certificate path is stored before the XML is parsed, so a parse failure
                    // still leaves this new path saved.
                    sharedPreferencesManager.setP12Path(certPath)

                    // If the opened stream is not a FileInputStream, the cast throws
                    // ClassCastException, which the last catch reports as qr_badFile.
                    val vpnXmlData = Files.asByteSource(vpnXmlFile).openStream() as FileInputStream


                    val vpnObject: VpnData = VpnParser.parseVpnXml(vpnXmlData)

                    // Runs before the license check and only writes preferences, so its settings
                    // persist even if verification later fails.
                    prepareForLocalConnection(vpnObject)

                    Log.i("vpndata", vpnObject.toString())
                    // The device model is set after the log line and before verification, so the
                    // stored VpnData carries it.
                    vpnObject.deviceName = Build.MODEL


                    // VpnData reaches preferences only through this call's success callback.
                    validateLicense(vpnObject)

                } else {
                    Log.d(TAG, "Cannot retrieve contained zip files")
                    listener?.downloadError(Error(context.getString(R.string.qr_badFile), ConfigNotRetrievedException()))
                }

            }
        } catch (e: IOException) {
            e.printStackTrace()
            listener?.downloadError(Error(context.getString(R.string.qr_badFile), ConfigNotRetrievedException()))
        } catch (saxException: SAXException) {
            saxException.printStackTrace()
            listener?.downloadError(Error(context.getString(R.string.qr_badFile), ConfigNotRetrievedException()))
        } catch (e: Exception) {
            listener?.downloadError(Error(context.getString(R.string.qr_badFile), ConfigNotRetrievedException()))
        }
    }

    /**
     * Sets the use-WAN-IP preference to true when the current Wi-Fi BSSID is already in the stored
     * hotspot set, or when the device IP and wanIp share a network under wannetMask; in that
     * second case the BSSID is added to the set. It never writes false, so an earlier true stays.
     */
    private fun prepareForLocalConnection(vpnData: VpnData) {
        // fLog discards its argument, so every message passed to it below has no effect.
        val fLog: (info: String) -> Unit = { _ ->
        }
        // False when the stored hotspot list or wifiInfo is null, or when the BSSID is not in the
        // list.
        val newWifiConnectionCondition: (wifiInfo: WifiInfo?) -> Boolean = { wifiInfo ->
            val sharedPreferencesManager = SharedPreferencesManager(context)
            val prvHotspots = sharedPreferencesManager.getListHotspots()
            val isPrvHotspot = prvHotspots?.contains(wifiInfo?.bssid) ?: false
            isPrvHotspot
        }

        // Returns before touching preferences when either the WAN address or its mask is missing.
        if ((vpnData.wanIp == null) or (vpnData.wannetMask == null)) return
        val wanIp = vpnData.wanIp?.hostAddress ?: ""
        val wanMask = vpnData.wannetMask?.hostAddress ?: ""
        // Without a Wi-Fi connection nothing is changed.
        if (BravotoSDKManager.Network.checkWifiConnection(context)) {
            fLog("Wifi is connected. Checking if it is a previous stored connection...")
            val wifiInfo = BravotoSDKManager.Network.getWifiConnection(context)
            //Check if it is a previous used hotspot
            if (newWifiConnectionCondition.invoke(wifiInfo)) {
                fLog.invoke("Previous stored connection (${wifiInfo?.bssid}). Trying to connect directly")
                SharedPreferencesManager(context).setUseWanIpConnection(true)
            } else {
                fLog.invoke("New Wifi connection detected. Checking if  device Ip and Lynxed Router Ip in same network...")
                // check device IP values
                val deviceIpAddress = BravotoSDKManager.Network.getDeviceIp(context)
                if (BravotoSDKManager.Network.checkIpAddressesSameNetwork(deviceIpAddress, wanIp, wanMask)) {
                    fLog("Device Ip ($deviceIpAddress) and Lynxed Router Ip ($wanIp) are in same network. Subnet Mask is $wanMask")
                    SharedPreferencesManager(context).setUseWanIpConnection(true)
                    // The stored set is copied into a mutable set, or a new empty one is used when
                    // none is stored, and the whole set is written back.
                    val prvHotspots = SharedPreferencesManager(context).getListHotspots()?.toMutableSet() ?: mutableSetOf()
                    // Additionally, save previous Hotspot connection
                    if (null != wifiInfo && wifiInfo.bssid != null) {
                        wifiInfo.bssid?.let { _ ->
                            prvHotspots.add(wifiInfo.bssid)
                            SharedPreferencesManager(context).setListHotspots(prvHotspots)
                        }
                    }
                }
            }

        }

    }

    /**
     * Method that unzip a ZIP file.
     * @param inputStream Zipped file imput stream
     * @param toLocation Location's file class
     */
    private fun unzip(inputStream: InputStream, toLocation: File) {

        // One 4096-byte buffer is reused for every entry, and the same size is used for the output
        // buffer.
        val size = 4096
        val buffer = ByteArray(size)

        try {
            // use closes the ZipInputStream and the response stream under it, even when an entry
            // fails.
            ZipInputStream(inputStream).use { zis ->
                var ze: ZipEntry? = null
                while (zis.nextEntry.also { ze = it } != null) {
                    var fileName = ze!!.name
                    // Entry names may contain subfolders and are joined to the target path as-is;
                    // the check below resolves them.
                    val newFile = File(toLocation.absolutePath + File.separator + fileName)
                    // Skip entries that would be written outside the target directory
                    if (!newFile.canonicalPath.startsWith(toLocation.canonicalPath + File.separator)) {
                        continue
                    }
                    // A failed mkdirs is ignored here; writing a file into that folder later
                    // throws and aborts the extraction.
                    if (ze!!.isDirectory) {
                        if (!newFile.isDirectory && !newFile.mkdirs()) {
                        }
                    } else {
                        // Parent folders are created because an archive may list a file without,
                        // or before, its directory entry.
                        val dir = newFile.parentFile
                        if (dir != null) {
                            if (!dir.isDirectory && !dir.mkdirs()) {
                            }
                        }
                        // false truncates any file already at this path instead of appending to
                        // it.
                        val fout = FileOutputStream(newFile, false)
                        val bufferedOutputStream = BufferedOutputStream(fout, size)
                        try {
                            // read returns -1 at the end of the current entry, not of the whole
                            // archive.
                            var readed = zis.read(buffer, 0, size)
                            while (-1 != readed) {
                                bufferedOutputStream.write(buffer, 0, readed)
                                readed = zis.read(buffer, 0, size)
                            }
                            // closeEntry runs only after a full copy, while finally always flushes
                            // and closes the output file.
                            zis.closeEntry()
                        }
                        finally {
                            bufferedOutputStream.flush()
                            bufferedOutputStream.close()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Logged and rethrown, so zipDownloaded still reports the failure to the listener.
            Log.e("Unzip", "Unzip exception", e)
            throw e
        }
    }

    /**
     * Builds the check from the stored mobile token and the parsed installation, block and home
     * number. On success it saves the VpnData and calls downloadSuccess; on error it only shows
     * the error detail in a Toast, and the listener is not called.
     */
    private fun validateLicense(vpnData: VpnData) {

        val spManager = SharedPreferencesManager(context)
        val verifyLicenseParam = VerifyLicenseParams(spManager.getMobileToken(), vpnData.installation, vpnData.block, vpnData.homeNumber, true)
        BravotoSDKManager.getInstance(context).verifyLicense(verifyLicenseParam, object : BravotoSDKManager.LicenseVerifyCallback {
            override fun onVerifySuccess(verifyResult: VerifyResult) {
                SharedPreferencesManager(context).setVpnData(vpnData)
                listener?.downloadSuccess()
            }

            override fun onError(error: VerifyError) {
                Toast.makeText(context, error.detail, Toast.LENGTH_LONG).show()
            }
        })

    }

    /**
     * Downloads the installation's configuration from the call-control API: its blocks and this
     * device's home among them.
     */
    internal fun startDownloadConfig() {
        // The installation is checked first, so when both values are missing only
        // NoInstallationIdException is reported.
        val preferences = SharedPreferencesManager(context)
        val installation = preferences.getVpnInstallation()
        val block = preferences.getVpnBlock()
        when {
            installation == null -> listener?.downloadError(Error(context.getString(R.string.error_config_not_retreived), NoInstallationIdException()))
            block == null -> listener?.downloadError(Error(context.getString(R.string.error_config_not_retreived), NoBlockException()))
            else -> SDKAPIInteractor.downloadBlocks(context, installation, block, preferences.getVpnHomeNumber()) { success, _ ->
                if (success) listener?.downloadSuccess()
                else listener?.downloadError(Error(context.getString(R.string.error_config_not_retreived), ConfigNotRetrievedException()))
            }
        }
    }

    /**
     * This class calls only downloadSuccess and downloadError; the other three have default
     * bodies, so implementers may skip them.
     */
    interface Listener{
        fun downloadSuccess()
        fun downloadError(error: Error)
        fun zipFileDownloaded(zipFilePath: String): Error? = null
        fun failedWithException(zipException: NotDownloadedZipException) {}
        fun failedWithMessage(message: String?) {}
    }

}
