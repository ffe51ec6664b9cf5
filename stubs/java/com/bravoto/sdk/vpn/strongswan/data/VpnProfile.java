/*
 * Stand-in for the strongSwan VPN client (its charon IKEv2 daemon and Android services), which
 * these machines cannot run. Only the members the SDK calls are here.
 */
package com.bravoto.sdk.vpn.strongswan.data;

/** One VPN connection profile, as VpnProfileDataSource stores it. */
public class VpnProfile {
    private long id = -1;
    private String name;
    private String gateway;
    private String username;
    private String password;
    private String certificateAlias;
    private String userCertificateAlias;
    private String localId;
    private String remoteId;
    private Integer mtu;
    private Integer port;
    private Integer splitTunneling;
    private VpnType vpnType;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getGateway() { return gateway; }
    public void setGateway(String gateway) { this.gateway = gateway; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getCertificateAlias() { return certificateAlias; }
    public void setCertificateAlias(String alias) { this.certificateAlias = alias; }
    public String getUserCertificateAlias() { return userCertificateAlias; }
    public void setUserCertificateAlias(String alias) { this.userCertificateAlias = alias; }
    public String getLocalId() { return localId; }
    public void setLocalId(String localId) { this.localId = localId; }
    public String getRemoteId() { return remoteId; }
    public void setRemoteId(String remoteId) { this.remoteId = remoteId; }
    public Integer getMTU() { return mtu; }
    public void setMTU(Integer mtu) { this.mtu = mtu; }
    public Integer getPort() { return port; }
    public void setPort(Integer port) { this.port = port; }
    public Integer getSplitTunneling() { return splitTunneling; }
    public void setSplitTunneling(Integer splitTunneling) { this.splitTunneling = splitTunneling; }
    public VpnType getVpnType() { return vpnType; }
    public void setVpnType(VpnType vpnType) { this.vpnType = vpnType; }
}
