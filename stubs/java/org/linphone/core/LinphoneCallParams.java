/*
 * Stand-in for the Linphone Android SDK (the SIP and media engine), which no registry serves.
 * Only the members the app calls are here; see LinphoneCore for what it keeps and does.
 */
package org.linphone.core;

/** Media parameters of a call: video on or off; no media is coded here, so bandwidths are not kept. */
public class LinphoneCallParams {
    private boolean videoEnabled;

    LinphoneCallParams(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    LinphoneCallParams copy() {
        return new LinphoneCallParams(videoEnabled);
    }

    public boolean getVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public void enableLowBandwidth(boolean enable) {
    }

    public void setAudioBandwidth(int bandwidth) {
    }
}
