/*
 * Stand-in for the strongSwan VPN client (its charon IKEv2 daemon and Android services), which
 * these machines cannot run. Only the members the SDK calls are here.
 */
package com.bravoto.sdk.vpn.strongswan.data;

import java.util.EnumSet;

/** The kinds of IKEv2 profile and what each needs. */
public enum VpnType {
    IKEV2_EAP(EnumSet.of(VpnTypeFeature.USER_PASS)),
    IKEV2_CERT(EnumSet.of(VpnTypeFeature.CERTIFICATE)),
    IKEV2_CERT_EAP(EnumSet.of(VpnTypeFeature.CERTIFICATE, VpnTypeFeature.USER_PASS));

    public enum VpnTypeFeature { CERTIFICATE, USER_PASS }

    private final EnumSet<VpnTypeFeature> features;

    VpnType(EnumSet<VpnTypeFeature> features) {
        this.features = features;
    }

    public boolean has(VpnTypeFeature feature) {
        return features.contains(feature);
    }
}
