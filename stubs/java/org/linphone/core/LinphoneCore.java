/*
 * Stand-in for the Linphone Android SDK (the SIP and media engine), which no registry serves.
 * Only the members the app calls are here. The core keeps its calls and their states, mute,
 * gains, bandwidths, codecs, video windows and configuration; it plays no media. A door panel
 * (stubs' DoorPanel) puts an incoming call into the running core with receiveCall. Listener
 * callbacks run on the thread that calls iterate(), as with the real engine.
 */
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LinphoneCore {
    public enum EcCalibratorStatus { InProgress, Done, Failed, DoneNoEcho }

    public enum GlobalState { GlobalOff, GlobalStartup, GlobalOn, GlobalShutdown, GlobalConfiguring }

    public enum RegistrationState { RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed }

    public enum RemoteProvisioningState { ConfiguringSuccessful, ConfiguringFailed, ConfiguringSkipped }

    public enum AuthMethod { HttpDigest, Tls }

    public enum LogCollectionUploadState { LogCollectionUploadStateInProgress, LogCollectionUploadStateDelivered, LogCollectionUploadStateNotDelivered }

    public enum MediaEncryption { None, SRTP, ZRTP, DTLS }

    private static volatile LinphoneCore running;

    private final LinphoneCoreListener listener;
    private final LpConfig config;
    private final List<LinphoneCall> calls = new ArrayList<>();
    private final ConcurrentLinkedQueue<Runnable> events = new ConcurrentLinkedQueue<>();
    private final PayloadType[] videoCodecs = {new PayloadType("H264"), new PayloadType("VP8")};
    private final PayloadType[] audioCodecs = {new PayloadType("PCMU"), new PayloadType("PCMA"), new PayloadType("opus")};
    private int maxCalls = 2;
    private int videoDevice;
    private boolean networkReachable = true;
    private boolean micMuted;
    private boolean speaker;
    private float microphoneGain;
    private int downloadBandwidth;
    private int uploadBandwidth;
    private boolean videoCapture;
    private boolean videoDisplay = true;
    private MediaEncryption mediaEncryption = MediaEncryption.None;
    private Object videoWindow;
    private Object previewWindow;
    private volatile boolean destroyed;

    LinphoneCore(LinphoneCoreListener listener, LpConfig config, boolean debug) {
        this.listener = listener;
        this.config = config;
        running = this;
        events.add(() -> listener.globalState(this, GlobalState.GlobalOn, "Ready"));
    }

    /** The core that was created last and is not destroyed, or null. */
    public static LinphoneCore running() {
        return running;
    }

    /**
     * A call arrives from the given SIP address ("Name" &lt;sip:user@host&gt;): it is
     * IncomingReceived at once and the listener hears of it on the next iterate(). Null when the
     * core already has its maximum number of calls.
     */
    public LinphoneCall receiveCall(String from, boolean video) {
        LinphoneCall call = new LinphoneCall(new LinphoneAddress(from), video);
        synchronized (calls) {
            if (calls.size() >= maxCalls) return null;
            calls.add(call);
        }
        changeState(call, LinphoneCall.State.IncomingReceived, "Incoming call");
        return call;
    }

    private void changeState(LinphoneCall call, LinphoneCall.State state, String message) {
        call.state = state;
        events.add(() -> listener.callState(this, call, state, message));
    }

    public void iterate() {
        Runnable event;
        while (!destroyed && (event = events.poll()) != null) {
            event.run();
        }
    }

    public void destroy() {
        destroyed = true;
        synchronized (calls) {
            calls.clear();
        }
        events.clear();
        if (running == this) running = null;
    }

    public boolean isIncall() {
        return getCallsNb() > 0;
    }

    public int getCallsNb() {
        synchronized (calls) {
            return calls.size();
        }
    }

    /** The latest call that has not ended, ringing or not. */
    public LinphoneCall getCurrentCall() {
        synchronized (calls) {
            return calls.isEmpty() ? null : calls.get(calls.size() - 1);
        }
    }

    public boolean isInComingInvitePending() {
        synchronized (calls) {
            for (LinphoneCall call : calls) {
                if (call.state == LinphoneCall.State.IncomingReceived) return true;
            }
        }
        return false;
    }

    public void acceptCall(LinphoneCall call) throws LinphoneCoreException {
        acceptCallWithParams(call, new LinphoneCallParams(call != null && call.getRemoteParams().getVideoEnabled() && videoDisplay));
    }

    /** The call goes Connected, then StreamsRunning, with the given parameters. */
    public void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
        if (call == null || call.state != LinphoneCall.State.IncomingReceived) {
            throw new LinphoneCoreException("No incoming call to accept");
        }
        call.setCurrentParams(params);
        changeState(call, LinphoneCall.State.Connected, "Connected");
        changeState(call, LinphoneCall.State.StreamsRunning, "Streams running");
    }

    /** The call goes CallEnd, then CallReleased, and leaves the core. */
    public void terminateCall(LinphoneCall call) {
        synchronized (calls) {
            if (call == null || !calls.remove(call)) return;
        }
        changeState(call, LinphoneCall.State.CallEnd, "Call terminated");
        changeState(call, LinphoneCall.State.CallReleased, "Call released");
    }

    public void terminateAllCalls() {
        List<LinphoneCall> all;
        synchronized (calls) {
            all = new ArrayList<>(calls);
        }
        for (LinphoneCall call : all) terminateCall(call);
    }

    /** Applies the parameters to a call of this core; -1 when there is no such call. */
    public int updateCall(LinphoneCall call, LinphoneCallParams params) {
        synchronized (calls) {
            if (call == null || params == null || !calls.contains(call)) return -1;
        }
        call.setCurrentParams(params);
        return 0;
    }

    public void deferCallUpdate(LinphoneCall call) throws LinphoneCoreException {
        if (call == null) throw new LinphoneCoreException("No call");
    }

    public int getMaxCalls() {
        return maxCalls;
    }

    public void setMaxCalls(int max) {
        maxCalls = max;
    }

    public int getConferenceSize() {
        return 0;
    }

    public boolean isInConference() {
        return false;
    }

    public void setContext(Object context) {
    }

    public void setUserAgent(String name, String version) {
    }

    public void setZrtpSecretsCache(String file) {
    }

    public void setRing(String file) {
    }

    public void setRootCA(String file) {
    }

    public void setCpuCount(int count) {
    }

    public int getVideoDevice() {
        return videoDevice;
    }

    public void setVideoDevice(int id) {
        videoDevice = id;
    }

    public void enableSpeaker(boolean enable) {
        speaker = enable;
    }

    public boolean isSpeakerEnabled() {
        return speaker;
    }

    /** No echo is measured: the calibration reports Done with no delay. */
    public void startEchoCalibration(Object data) throws LinphoneCoreException {
        events.add(() -> listener.ecCalibrationStatus(this, EcCalibratorStatus.Done, 0, data));
    }

    public PayloadType[] getVideoCodecs() {
        return videoCodecs;
    }

    public PayloadType[] getAudioCodecs() {
        return audioCodecs;
    }

    public void enablePayloadType(PayloadType type, boolean enable) throws LinphoneCoreException {
        type.enabled = enable;
    }

    public boolean isTunnelAvailable() {
        return false;
    }

    public void tunnelCleanServers() {
    }

    public void tunnelAddServerAndMirror(String host, int port, int mirrorPort, int delay) {
    }

    public void tunnelEnable(boolean enable) {
    }

    public void tunnelAutoDetect() {
    }

    public boolean isNetworkReachable() {
        return networkReachable;
    }

    public void setNetworkReachable(boolean reachable) {
        networkReachable = reachable;
    }

    public boolean isVideoSupported() {
        return true;
    }

    public void enableVideo(boolean capture, boolean display) {
        videoCapture = capture;
        videoDisplay = display;
    }

    public void setMediaEncryptionMandatory(boolean mandatory) {
    }

    public void setMediaEncryption(MediaEncryption encryption) {
        mediaEncryption = encryption;
    }

    public NatPolicy createNatPolicy() {
        return new NatPolicy();
    }

    public void setNatPolicy(NatPolicy policy) {
    }

    public void setVideoWindow(Object window) {
        videoWindow = window;
    }

    public void setPreviewWindow(Object window) {
        previewWindow = window;
    }

    public void setPresenceInfo(int minutesAway, String alternativeContact, OnlineStatus status) {
    }

    public void setPresenceModel(PresenceModel model) {
    }

    public float getMicrophoneGain() {
        return microphoneGain;
    }

    public void setMicrophoneGain(float gain) {
        microphoneGain = gain;
    }

    public void setPlaybackGain(float gain) {
        // No sound is played here.
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    public void muteMic(boolean mute) {
        micMuted = mute;
    }

    public int getDownloadBandwidth() {
        return downloadBandwidth;
    }

    public void setDownloadBandwidth(int bandwidth) {
        downloadBandwidth = bandwidth;
    }

    public void setUploadBandwidth(int bandwidth) {
        uploadBandwidth = bandwidth;
    }

    public LpConfig getConfig() {
        return config;
    }
}
