/*
 * Stand-in for the Linphone Android SDK (the SIP and media engine), which no registry serves.
 * Only the members the app calls are here; see LinphoneCore for what it keeps and does.
 */
package org.linphone.core;

/** A subscription or publication event. */
public class LinphoneEvent {
    private final String name;

    public LinphoneEvent(String name) {
        this.name = name;
    }

    public String getEventName() {
        return name;
    }
}
