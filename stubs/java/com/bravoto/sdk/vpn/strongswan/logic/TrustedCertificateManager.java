/*
 * Stand-in for the strongSwan VPN client (its charon IKEv2 daemon and Android services), which
 * these machines cannot run. Only the members the SDK calls are here.
 */
package com.bravoto.sdk.vpn.strongswan.logic;

import android.app.ActivityThread;
import android.security.IKeyChainService;
import android.security.KeyChain;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * The CA certificates the VPN trusts: those the user installed in the device's credential store,
 * read through the system KeyChain service. load() blocks, so it is called off the main thread.
 */
public class TrustedCertificateManager {
    private static final TrustedCertificateManager INSTANCE = new TrustedCertificateManager();
    private Map<String, X509Certificate> certificates;

    public static TrustedCertificateManager getInstance() {
        return INSTANCE;
    }

    public synchronized void reset() {
        certificates = null;
    }

    public synchronized TrustedCertificateManager load() {
        if (certificates != null) return this;
        Map<String, X509Certificate> loaded = new HashMap<>();
        try (KeyChain.KeyChainConnection connection = KeyChain.bind(ActivityThread.currentApplication())) {
            IKeyChainService service = connection.getService();
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (String alias : service.getUserCaAliases().getList()) {
                byte[] encoded = service.getEncodedCaCertificate(alias, true);
                if (encoded != null) {
                    loaded.put("user:" + alias, (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encoded)));
                }
            }
        } catch (Exception | AssertionError e) {
            Log.w("TrustedCertificates", "Credential store not readable", e);
        }
        certificates = loaded;
        return this;
    }

    /** Loads the certificates first when they are not loaded yet. */
    public synchronized Map<String, X509Certificate> getAllCACertificates() {
        return new HashMap<>(load().certificates);
    }
}
