package com.bravoto.sdk.keychain

import android.content.Context
import android.security.KeyChain
import android.security.KeyChainAliasCallback
import com.bravoto.sdk.common.BravotoVPNActivity
import com.bravoto.sdk.lynxed.util.ProcessDispatcher
import com.bravoto.sdk.util.SharedPreferencesManager
import com.bravoto.sdk.util.SingletonHolder
import com.bravoto.sdk.vpn.strongswan.logic.TrustedCertificateManager
import com.bravoto.sdk.vpn.strongswan.security.TrustedCertificateEntry
import com.google.common.io.ByteStreams
import java.io.InputStream
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Class that manage Certificates and Private Keys
 */
class KeyChainManager private constructor(private val context: Context) {

    interface KeyChainManagerInstallationListener {
        /**
         * This method is called when certificate is installed.
         *
         * @param alias is the certificate alias
         */
        fun certificateInstalled(alias: String)

        /**
         * This method is called when private key is installed.
         *
         * @param alias is the private key alias
         */
        fun privateKeyInstalled(alias: String?)

        /**
         * This method is called when certificate installation fails.
         */
        fun failInstallingCertificate()
    }

    /**
     * The same listener type reports both private key state and certificate state.
     */
    interface KeyChainManagerCheckStateListener {
        /**
         * This method is called when certificate state is known.
         *
         * @param exist represents the certificate state
         */
        fun certificateState(exist: Boolean)
    }

    interface KeyChainManagerTrustedCertificateEntryChooseListener {
        /**
         * This method is called when a [TrustedCertificateEntry] is chosen.
         *
         * @param certificateEntry is the [TrustedCertificateEntry] chosen
         */
        fun trustedCertificateChosen(certificateEntry: TrustedCertificateEntry)

        /**
         * This method is called when the user don't choose a [TrustedCertificateEntry].
         */
        fun failChoseTrustedCertificate()

        /**
         * This method is called when a there was an error and [TrustedCertificateEntry] can not be chosen.
         *
         * @param e is the exception got
         */
        fun failChoseTrustedCertificate(e: Exception)
    }

    /**
     * Constructor
     */
    init {
        // The load is started here but not awaited, so early state checks may see an incomplete
        // store.
        reloadCertificates()
    }

    /**
     * Check if the user has private key installed or not. It has to have in order to connect to the Bravoto
     * VPN.
     *
     * @param keyChainManagerCheckStateListener is the listener notified with the private key state
     */
    internal fun checkPrivateKeyState(keyChainManagerCheckStateListener:
                             KeyChainManagerCheckStateListener?) {
        // KeyChain.getPrivateKey blocks, so the lookup runs in the background. A null result means
        // either no name is stored or no key exists under it.
        ProcessDispatcher.dispatchBackgroundProcess({
            val alias = SharedPreferencesManager(context).getPrivateKeyName()
            var key: PrivateKey? = null
            if (alias != null) {
                key = getUserKey(alias)
            }
            key
        },
                {
                    val result = it != null
                    if (keyChainManagerCheckStateListener != null)
                        keyChainManagerCheckStateListener.certificateState(result)
                })
    }

    /**
     * Check if the certificate os installed or not. It has to have in order to connect to the Bravoto
     * VPN
     *
     * @param keyChainManagerCheckStateListener is the listener notified with the certificate state
     */
    internal fun checkCertificateState(keyChainManagerCheckStateListener:
                              KeyChainManagerCheckStateListener?) {
        // Any error while reading the trusted store is caught here and reported as not installed.
        ProcessDispatcher.dispatchBackgroundProcess({
 		    var rootCert: X509Certificate? = null
            try {
                rootCert = getRootCertificate()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            rootCert
        },
                {
                    var result = it != null
                    if (it is X509Certificate) {
                        // A certificate expiring in 2019 is treated as not installed
                        val date = it.notAfter
                        // The year is formatted with the default locale and compared as text.
                        date?.let {
                            result = SimpleDateFormat("yyyy",
                                    Locale.getDefault()).format(date) != "2019"
                        }
                    }
                    if (keyChainManagerCheckStateListener != null)
                        keyChainManagerCheckStateListener.certificateState(result)
                })
    }

    /**
     * Start the [KeyChain] choose certificate screen in order to select the private key and the
     * certificate installed to use with the Bravoto VPN.
     *
     * @param bravotoVPNActivity is the Activity
     * @param trustedCertificateEntryChooseListener is the listener to know what certificate was
     * chosen
     */
    fun chooseCertificate(bravotoVPNActivity: BravotoVPNActivity, trustedCertificateEntryChooseListener:
        KeyChainManagerTrustedCertificateEntryChooseListener?) {
        // The alias callback runs off the main thread, which the blocking
        // KeyChain.getCertificateChain call needs. Every listener method is called on the UI
        // thread.
        KeyChain.choosePrivateKeyAlias(bravotoVPNActivity, KeyChainAliasCallback {
            try {
                // A null alias means the user closed the chooser without picking one.
                if (it != null) {
                    if (trustedCertificateEntryChooseListener != null) {
                        val certificate = getCertificate(it)
                        bravotoVPNActivity.runOnUiThread {
                            if (certificate == null) {
                                trustedCertificateEntryChooseListener.failChoseTrustedCertificate()
                            } else {
                                // The selected flag is set only when the alias has a certificate.
                                SharedPreferencesManager(context).setPrivateKeySelected(true)
                                trustedCertificateEntryChooseListener
                                        .trustedCertificateChosen(TrustedCertificateEntry(it, certificate))
                            }
                        }
                    }
                } else {
                    bravotoVPNActivity.runOnUiThread {
                        trustedCertificateEntryChooseListener?.failChoseTrustedCertificate()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                bravotoVPNActivity.runOnUiThread {
                    trustedCertificateEntryChooseListener?.failChoseTrustedCertificate(e)
                }
            }
        }, arrayOf("RSA"), null, "localhost", -1,
                SharedPreferencesManager(context).getPrivateKeyName())
    }

    /**
     * Installs the private key from the p12 file provided. The user is redirected to the system
     * settings in order to do so.
     *
     * @param bravotoVPNActivity is the Activity
     * @param privateKey is the InputStream of the private key
     * @param filename is the name of the file
     */
    internal fun installPrivateKey(bravotoVPNActivity: BravotoVPNActivity, privateKey: InputStream,
                          filename: String) {
        val intent = KeyChain.createInstallIntent()
        // The whole stream is read into memory. It is not closed here.
        intent.putExtra(KeyChain.EXTRA_PKCS12, ByteStreams.toByteArray(privateKey))
        intent.putExtra(KeyChain.EXTRA_NAME, filename)
        // The name is saved before the user finishes the system dialog.
        // p12KeystoreInstallationResult clears it again if installation fails.
        SharedPreferencesManager(context).setPrivateKeyName(filename)
        // The result comes back to the activity with this request code, and the activity must
        // route it to p12KeystoreInstallationResult.
        bravotoVPNActivity.startActivityForResult(intent, 12459)
    }

    /**
     * Installs the certificate from the cert file provided. The user is redirected to the system
     * settings in order to do so.
     *
     * @param bravotoVPNActivity is the Activity
     * @param certificateStream is the InputStream of the certificate
     */
    internal fun installCertificate(bravotoVPNActivity: BravotoVPNActivity, certificateStream: InputStream) {
        val intent = KeyChain.createInstallIntent()
        intent.putExtra(KeyChain.EXTRA_CERTIFICATE, ByteStreams.toByteArray(certificateStream))
        // This name is stored only after a successful certificate install, so it may be null on
        // the first install.
        intent.putExtra(KeyChain.EXTRA_NAME, SharedPreferencesManager(context).getVpnCertificateName())
        bravotoVPNActivity.startActivityForResult(intent, 15434)
    }

    /**
     * This method is called when the [KeyChain] used to install the private key is exited.
     *
     * @param success represents the installation result
     * @param keyChainManagerInstallationListener is the listener notified with the installation result
     */
    fun p12KeystoreInstallationResult(success: Boolean,
                                      keyChainManagerInstallationListener: KeyChainManagerInstallationListener?) {
        if (success) {
            if (keyChainManagerInstallationListener != null)
                keyChainManagerInstallationListener
                        .privateKeyInstalled(SharedPreferencesManager(context).getPrivateKeyName())
        } else {
            // Clearing the name makes checkPrivateKeyState report false instead of looking up an
            // alias that was never installed.
            SharedPreferencesManager(context).setPrivateKeyName(null)
            if (keyChainManagerInstallationListener != null)
                // A private key failure uses the same callback as a certificate failure, because
                // the listener has only one failure method.
                keyChainManagerInstallationListener.failInstallingCertificate()
        }
    }

    /**
     * This method is called when the [KeyChain] used to install the certificate is exited.
     *
     * @param success represents the installation result
     * @param keyChainManagerInstallationListener is the listener notified with the installation result
     */
    fun cerKeystoreInstallationResult(success: Boolean,
                                      keyChainManagerInstallationListener: KeyChainManagerInstallationListener?) {
        if (success) {
            // We have to reload the trusted certificates in TrustedCertificateManager
            TrustedCertificateManager.getInstance().reset()
            ProcessDispatcher.dispatchBackgroundProcess({
                TrustedCertificateManager.getInstance().load()
            })
            SharedPreferencesManager(context)
                    .setVpnCertificateName(BRAVOTO_VPN_CERTIFICATE_NAME)
            if (keyChainManagerInstallationListener != null)
                keyChainManagerInstallationListener.certificateInstalled(BRAVOTO_VPN_CERTIFICATE_NAME)
        } else {
            if (keyChainManagerInstallationListener != null)
                keyChainManagerInstallationListener.failInstallingCertificate()
        }
    }

    /** Private methods */

    /**
     * This method returns the UserKey given an specific key
     *
     * @param key the key that will be searched
     * @return the UserKey found
     */
    private fun getUserKey(key: String): PrivateKey? {
        return KeyChain.getPrivateKey(context, key)
    }

    /**
     * This method returns the first certificate of the chain stored under the given alias
     * @param key the alias that will be searched
     * @return the certificate found
     */
    private fun getCertificate(key: String): X509Certificate? {
        val certificateChain = KeyChain.getCertificateChain(context, key)
        // Returns null for a missing or empty chain. Otherwise only the first certificate of the
        // chain is returned.
        return certificateChain?.firstOrNull()
    }

        /**
     * This method returns the root certificate. This is used in order to
     * check if the client has installed the certificate or not.
     * @return The root certificate
     */
    private fun getRootCertificate(): X509Certificate? {
        val trustedCertificateManager = TrustedCertificateManager.getInstance()
        // The issuer is matched by substring, and the first matching entry the map yields wins.
        return trustedCertificateManager.getAllCACertificates().values.firstOrNull {
            it.issuerX500Principal.name.contains(BRAVOTO_CERTIFICATE_IDENTIFIER) }
    }

    /**
     * Reloads the trusted certificates in the background
     */
    internal fun reloadCertificates() {
        ProcessDispatcher.dispatchBackgroundProcess({
            TrustedCertificateManager.getInstance().load()
        })
    }

    /**
     * The constructor is private, so instances come only through this holder.
     */
    companion object : SingletonHolder<KeyChainManager, Context>(::KeyChainManager) {

        /** Constants */
        private var BRAVOTO_CERTIFICATE_IDENTIFIER = "strongSwan"
        private var BRAVOTO_VPN_CERTIFICATE_NAME = "Bravoto VPN Root CA"

        /** Static methods */

        fun getVpnCertificateName(): String {
            return BRAVOTO_VPN_CERTIFICATE_NAME
        }
    }
}
