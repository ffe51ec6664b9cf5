/*
 * Stand-in for the Linphone Android SDK (the SIP and media engine), which no registry serves.
 * Only the members the app calls are here; see LinphoneCore for what it keeps and does.
 */
package org.linphone.core;

/** The presence published by the core. */
public class PresenceModel {
    final PresenceActivityType activity;
    final String description;

    PresenceModel(PresenceActivityType activity, String description) {
        this.activity = activity;
        this.description = description;
    }
}
