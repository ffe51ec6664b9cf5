/*
 * Stand-in for the Linphone Android SDK (the SIP and media engine), which no registry serves.
 * Only the members the app calls are here; see LinphoneCore for what it keeps and does.
 */
package org.linphone.core;

/** One call of the core, incoming from a remote address. */
public class LinphoneCall {
    public enum State {
        Idle, IncomingReceived, OutgoingInit, CallIncomingEarlyMedia, Connected, StreamsRunning,
        CallUpdatedByRemote, Error, CallEnd, CallReleased
    }

    private final LinphoneAddress remoteAddress;
    private final LinphoneCallParams remoteParams;
    private LinphoneCallParams currentParams;
    private boolean cameraEnabled;
    State state = State.Idle;

    LinphoneCall(LinphoneAddress remoteAddress, boolean remoteVideo) {
        this.remoteAddress = remoteAddress;
        this.remoteParams = new LinphoneCallParams(remoteVideo);
        this.currentParams = new LinphoneCallParams(false);
    }

    public State getState() {
        return state;
    }

    public LinphoneAddress getRemoteAddress() {
        return remoteAddress;
    }

    public LinphoneCallParams getRemoteParams() {
        return remoteParams;
    }

    /** A copy: changes apply through LinphoneCore.updateCall. */
    public LinphoneCallParams getCurrentParams() {
        return currentParams.copy();
    }

    void setCurrentParams(LinphoneCallParams params) {
        currentParams = params.copy();
    }

    /** Calls are never transferred here, so no call replaces another. */
    public LinphoneCall getReplacedCall() {
        return null;
    }

    public boolean cameraEnabled() {
        return cameraEnabled;
    }

    public void enableCamera(boolean enable) {
        cameraEnabled = enable;
    }
}
