/*
 * Stand-in for the Linphone Android SDK (the SIP and media engine), which no registry serves.
 * Only the members the app calls are here; see LinphoneCore for what it keeps and does.
 */
package org.linphone.core;

/** NAT traversal policy of the core; the stand-in has no traversal to configure. */
public class NatPolicy {
}
