/*
 * Stand-in for the Linphone Android SDK (the SIP and media engine), which no registry serves.
 * Only the members the app calls are here; see LinphoneCore for what it keeps and does.
 */
package org.linphone.core;

/** Media parameters of a call: video on or off, low bandwidth mode, audio bandwidth. */
public class LinphoneCallParams {
    private boolean videoEnabled;
    private boolean lowBandwidth;
    private int audioBandwidth;

    LinphoneCallParams(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    LinphoneCallParams copy() {
        LinphoneCallParams params = new LinphoneCallParams(videoEnabled);
        params.lowBandwidth = lowBandwidth;
        params.audioBandwidth = audioBandwidth;
        return params;
    }

    public boolean getVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public void enableLowBandwidth(boolean enable) {
        lowBandwidth = enable;
    }

    public boolean isLowBandwidthEnabled() {
        return lowBandwidth;
    }

    public void setAudioBandwidth(int bandwidth) {
        audioBandwidth = bandwidth;
    }

    public int getAudioBandwidth() {
        return audioBandwidth;
    }
}
