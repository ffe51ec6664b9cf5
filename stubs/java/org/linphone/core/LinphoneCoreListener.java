/*
 * Stand-in for the Linphone Android SDK (the SIP and media engine), which no registry serves.
 * Only the members the app calls are here; see LinphoneCore for what it keeps and does.
 */
package org.linphone.core;

import java.nio.ByteBuffer;

/** What the core tells the application; every callback runs on the thread that calls iterate(). */
public interface LinphoneCoreListener {
    void authInfoRequested(LinphoneCore lc, String realm, String username, String domain);

    void authenticationRequested(LinphoneCore lc, LinphoneAuthInfo authInfo, LinphoneCore.AuthMethod method);

    void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats);

    void configuringStatus(LinphoneCore lc, LinphoneCore.RemoteProvisioningState state, String message);

    void displayMessage(LinphoneCore lc, String message);

    void displayWarning(LinphoneCore lc, String message);

    void fileTransferProgressIndication(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, int progress);

    void fileTransferRecv(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, byte[] buffer, int size);

    int fileTransferSend(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, ByteBuffer buffer, int size);

    void friendListCreated(LinphoneCore lc, LinphoneFriendList list);

    void friendListRemoved(LinphoneCore lc, LinphoneFriendList list);

    void isComposingReceived(LinphoneCore lc, LinphoneChatRoom room);

    void messageReceived(LinphoneCore lc, LinphoneChatRoom room, LinphoneChatMessage message);

    void messageReceivedUnableToDecrypted(LinphoneCore lc, LinphoneChatRoom room, LinphoneChatMessage message);

    void networkReachableChanged(LinphoneCore lc, boolean enable);

    void newSubscriptionRequest(LinphoneCore lc, LinphoneFriend friend, String url);

    void notifyPresenceReceived(LinphoneCore lc, LinphoneFriend friend);

    void notifyReceived(LinphoneCore lc, LinphoneCall call, LinphoneAddress from, byte[] event);

    void notifyReceived(LinphoneCore lc, LinphoneEvent event, String eventName, LinphoneContent content);

    void publishStateChanged(LinphoneCore lc, LinphoneEvent event, PublishState state);

    void registrationState(LinphoneCore lc, LinphoneProxyConfig config, LinphoneCore.RegistrationState state, String message);

    void show(LinphoneCore lc);

    void transferState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state);

    void uploadProgressIndication(LinphoneCore lc, int offset, int total);

    void uploadStateChanged(LinphoneCore lc, LinphoneCore.LogCollectionUploadState state, String info);

    void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message);

    void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);

    void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted, String authenticationToken);

    void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf);

    void ecCalibrationStatus(LinphoneCore lc, LinphoneCore.EcCalibratorStatus status, int delayMs, Object data);

    void infoReceived(LinphoneCore lc, LinphoneCall call, LinphoneInfoMessage info);

    void subscriptionStateChanged(LinphoneCore lc, LinphoneEvent event, SubscriptionState state);

    void displayStatus(LinphoneCore lc, String message);
}
