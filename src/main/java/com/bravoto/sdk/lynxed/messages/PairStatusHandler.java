/*
 * Asks a device for its pairing status by sending a keep-alive command built from the stored
 * credentials, then reads the code in the device's keep-alive response. The constructor fixes all
 * message fields and creates a MessageSender with the same key. Each requestPairStatus call builds
 * a new message with a fresh uid and waits on the synchronous send for the reply or the timeout.
 */
package com.bravoto.sdk.lynxed.messages;

import android.util.Log;

import com.bravoto.lynx.protobuffers.Mobile;
import com.bravoto.lynx.protobuffers.ProtoBuffers;
import com.bravoto.sdk.license.model.PrivateLicense;

import java.io.IOException;

class PairStatusHandler {

    private final String desKey;
    private final String ipVpn;
    private final String userName;
    private final String password;
    private final String deviceName;
    private final String pushToken;
    private final String appId;

    private final MessageSender messageSender;

    public PairStatusHandler(String desKey, String ipVpn, String userName, String password, String deviceName, String pushToken, String appId) {
        this.desKey = desKey;
        this.ipVpn = ipVpn;
        this.userName = userName;
        this.password = password;
        this.deviceName = deviceName;
        this.pushToken = pushToken;
        this.appId = appId;

        this.messageSender = new MessageSender(desKey);
    }

    /**
     * Returns the device's code when a reply arrives and parses. When there is no reply or parsing
     * fails, it returns EmptyResponse's value, so callers cannot tell those two cases apart.
     */
    public int requestPairStatus(final String deviceIp, final PrivateLicense.TypeCapability capability) {
        PairStatusManager.Status status = PairStatusManager.Status.EmptyResponse;

        // Only the VIDEO capability asks for a full licence; every other value, null included,
        // asks for audio.
        MessageFactory.LicenseType licenseType = capability == PrivateLicense.TypeCapability.VIDEO ? MessageFactory.LicenseType.Full : MessageFactory.LicenseType.Audio;
        final ProtoBuffers.Message keepAliveCommand = MessageFactory.createKeepAliveCommand(ipVpn, userName, deviceName, password, appId, pushToken, licenseType);

        byte[] data = messageSender.sendMessageWithResponse(deviceIp, MessageFactory.PAIR_STATUS_PORT, keepAliveCommand, desKey);

        if (data != null) {

            try {
                // The inner keep-alive extension is registered here; without it the response
                // payload would not be parsed out of the Response.
                ProtoBuffers.Response response = MessageFactory.processMessageForResponse(data, Mobile.deviceKeepAliveResponse);

                Mobile.DeviceKeepAliveResponse deviceKeepAliveResponse = response.getExtension(Mobile.deviceKeepAliveResponse);
                return deviceKeepAliveResponse.getCode();

            } catch (IOException e) {
                Log.e(PairStatusHandler.class.getSimpleName(), "### Error parsing incoming protobuffer  while getting available relays");
                Log.e(PairStatusHandler.class.getSimpleName(), "Exception: " + e.getLocalizedMessage());
            }

        }

        return status.getValue();
    }
}
