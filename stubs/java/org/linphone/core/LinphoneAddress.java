/*
 * Stand-in for the Linphone Android SDK (the SIP and media engine), which no registry serves.
 * Only the members the app calls are here; see LinphoneCore for what it keeps and does.
 */
package org.linphone.core;

/** A SIP address: "Display Name" <sip:user@domain>. */
public class LinphoneAddress {
    private final String displayName;
    private final String userName;
    private final String domain;

    /** Parses [&quot;Name&quot;] &lt;sip:user@domain&gt; or sip:user@domain. */
    public LinphoneAddress(String address) {
        String uri = address.trim();
        String name = null;
        int open = uri.indexOf('<');
        if (open >= 0) {
            name = uri.substring(0, open).trim().replace("\"", "");
            uri = uri.substring(open + 1, uri.indexOf('>', open));
        }
        displayName = name == null || name.isEmpty() ? null : name;
        uri = uri.startsWith("sip:") ? uri.substring(4) : uri;
        int at = uri.indexOf('@');
        userName = at >= 0 ? uri.substring(0, at) : null;
        String host = at >= 0 ? uri.substring(at + 1) : uri;
        int port = host.indexOf(':');
        domain = port >= 0 ? host.substring(0, port) : host;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }

    public String asString() {
        String uri = "sip:" + (userName != null ? userName + "@" : "") + domain;
        return displayName != null ? "\"" + displayName + "\" <" + uri + ">" : uri;
    }

    @Override
    public String toString() {
        return asString();
    }
}
