/*
 * Sends the answer command that sets the call state to ongoing or to no call, and returns the
 * reply's allowed flag. Every command is built from the values fixed at construction.
 */
package com.bravoto.sdk.lynxed.messages;

import com.bravoto.lynx.protobuffers.Mobile;
import com.bravoto.lynx.protobuffers.ProtoBuffers;

import java.io.IOException;

class CallStateHandler {
    private final String desKey;
    private final String vpnIp;
    private final String pushToken;
    private final String vivoIp;
    private final String rlynxIp;

    private final MessageSender messageSender;

    // region constructor
    public CallStateHandler(String desKey, String vpnIp, String pushToken, String vivoIp, String rlynxIp) {
        this.desKey = desKey;
        this.vpnIp = vpnIp;
        this.pushToken = pushToken;
        this.vivoIp = vivoIp;
        this.rlynxIp = rlynxIp;

        // Holds its own MessageSender rather than inheriting one. It is created with the same
        // desKey that is passed again on every send.
        messageSender = new MessageSender(desKey);
    }
    // endregion

    // region public methods
    public enum State {
        NoCall, OngoingCall
    }

    /**
     * The vivoIp parameter only picks where the command goes. The command body comes from the
     * constructor fields, including the field vivoIp.
     */
    public boolean startConnection(String vivoIp) {
        return sendCallState(vivoIp, Mobile.CallStateEnum.ONGOING_CALL);
    }

    public boolean declineConnection(String vivoIp) {
        return sendCallState(vivoIp, Mobile.CallStateEnum.NO_CALL);
    }


    private boolean sendCallState(String vivoIp, Mobile.CallStateEnum callState) {

        ProtoBuffers.Message message = MessageFactory.createAnswerCommand(callState, this.rlynxIp, this.vpnIp, this.pushToken, this.vivoIp);
        byte[] response = messageSender.sendMessageWithResponse(vivoIp, MessageFactory.MOBILITY_PORT, message, this.desKey);

        if (response != null) {
            try {
                ProtoBuffers.Response responseMessage = MessageFactory.processMessageForResponse(response, Mobile.mobileAnswerResponse);
                Mobile.MobileAnswerResponse answerResponse = responseMessage.getExtension(Mobile.mobileAnswerResponse);
                return answerResponse.getAllowed();
            } catch (IOException e) {
                android.util.Log.e("CallStateHandler", "### Error parsing incoming protobuffer  while getting available relays");
                android.util.Log.e("CallStateHandler", "Exception: " + e.getLocalizedMessage());
                return false;
            }
        }
        return false;
    }
    // endregion
}
