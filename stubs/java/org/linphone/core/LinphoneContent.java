/*
 * Stand-in for the Linphone Android SDK (the SIP and media engine), which no registry serves.
 * Only the members the app calls are here; see LinphoneCore for what it keeps and does.
 */
package org.linphone.core;

/** Body of an info message or a notify. */
public class LinphoneContent {
    private final String type;
    private final String subtype;
    private final String data;

    public LinphoneContent(String type, String subtype, String data) {
        this.type = type;
        this.subtype = subtype;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    public String getDataAsString() {
        return data;
    }
}
