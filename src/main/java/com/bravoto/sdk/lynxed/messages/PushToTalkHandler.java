/*
 * Turns push-to-talk on or off at a panel by sending one encrypted push-to-talk event to the
 * mobility port.
 */
package com.bravoto.sdk.lynxed.messages;

import android.util.Log;

import com.bravoto.lynx.protobuffers.ProtoBuffers;

class PushToTalkHandler {

    private final String desKey;
    private final MessageSender messageSender;

    public PushToTalkHandler(String desKey) {
        this.desKey = desKey;
        this.messageSender = new MessageSender(desKey);
    }

    /**
     * gateway serves as both the panel IP inside the event and the send address. The call blocks
     * on the send and only logs the result.
     */
    public void setPushToTalkEnabled(final String gateway, final boolean enabled) {
        final ProtoBuffers.Message pttCommand = MessageFactory.createPushToTalkEvent(gateway, enabled);
        int pttResult = messageSender.sendMessage(gateway, MessageFactory.MOBILITY_PORT, pttCommand, desKey);

        Log.d(PushToTalkHandler.class.getSimpleName(), String.format("Push to talk %d", pttResult));
    }
}
