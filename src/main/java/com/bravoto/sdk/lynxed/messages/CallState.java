/*
 * Sends call-control commands and an in-call query over the inherited MessageSender, passing each
 * send the desKey handed to the superclass. Each request builds a protobuf command through
 * MessageFactory, waits for the reply, and reads one extension from it. The answer-style calls
 * return the reply's allowed flag, and the in-call query returns the reply's in-call flag. Answer
 * and decline commands go to the address passed as threadId, while vivoIp only travels inside the
 * command. The public *Retry wrappers repeat a failed attempt back to back with no delay, and
 * push-to-talk is sent to vivoIp without waiting for a reply.
 */
package com.bravoto.sdk.lynxed.messages;

import android.util.Log;

import com.bravoto.lynx.protobuffers.Mobile;
import com.bravoto.lynx.protobuffers.ProtoBuffers;

public class CallState extends MessageSender {

    private static final String TAG = CallState.class.getSimpleName();
    /**
     * Counts total attempts, the first one included, not extra retries.
     */
    private static final int MAX_RETRIES = 4;

    public CallState(String desKey) {
        super(desKey);
    }

    public boolean isSystemInCallState(String destinationIp, String deviceName) {
        // Delegates to the single-argument overload, so the result depends only on destinationIp.
        return isSystemInCallState(destinationIp);
    }

    // Returns true when no valid response is received
    public boolean isSystemInCallState(String destinationIp) {
        boolean response = true;
        try {
            ProtoBuffers.Message message = MessageFactory.createIsInCallStateCommand();
            // The in-call query goes to RELIABLE_PORT. The answer and push-to-talk commands use
            // MOBILITY_PORT.
            byte[] bytes = sendMessageWithResponse(destinationIp, MessageFactory.RELIABLE_PORT, message, desKey);

            if (bytes != null) {
                ProtoBuffers.Response responseMessage = MessageFactory.processMessageForResponse(bytes, Mobile.mobileIsInCallResponse);
                Mobile.MobileIsInCallResponse isInCall = responseMessage.getExtension(Mobile.mobileIsInCallResponse);
                // A parsed reply overrides the true default, so false here means the system itself
                // reported no call.
                return isInCall.getIsInCall();
            }
        } catch (Exception e) {
            Log.e("ENET", "Error al interpretar el mensaje de retorno", e);
        }

        return response;
    }

    /**
     * Shared body of sendCallStateRetry. False covers a refused answer, a null reply and any
     * exception alike, so neither callers nor the retry loop can tell them apart.
     */
    private boolean sendCallState(String vivoIp, String threadId, String vpnIp, String fcmToken,
                                  String internalToken, Mobile.CallStateEnum callStateEnum) {
        boolean response = false;
        try {
            ProtoBuffers.Message message = MessageFactory.createAnswerCommand(callStateEnum, vivoIp, vpnIp, fcmToken, internalToken);
            byte[] bytes = sendMessageWithResponse(threadId, MessageFactory.MOBILITY_PORT, message, desKey);

            if (bytes != null) {
                ProtoBuffers.Response responseMessage = MessageFactory.processMessageForResponse(bytes, Mobile.mobileAnswerResponse);
                Mobile.MobileAnswerResponse answerResponse = responseMessage.getExtension(Mobile.mobileAnswerResponse);
                response = answerResponse.getAllowed();
                if (!response) {
                    Log.e(TAG, "Answer response not allowed!! Reset devices.");
                }
            }
        } catch (Exception e) {
            Log.e("ENET", "Error al interpretar el mensaje de retorno", e);
        }

        return response;
    }

    public boolean sendCallStateRetry(String vivoIp, String threadId, String vpnIp, String fcmToken,
                                      String internalToken, Mobile.CallStateEnum callStateEnum) {
        boolean response;
        int retryCount = 1;
        response = sendCallState(vivoIp, threadId, vpnIp, fcmToken, internalToken, callStateEnum);
        // Only a false result keeps the loop going, and a true result on any attempt ends it at
        // once. Trace with every attempt failing: one call before the loop, then three inside it
        // as retryCount goes 1→2→3→4, so four calls are made and false is returned.
        while (!response && retryCount < MAX_RETRIES) {
            response = sendCallState(vivoIp, threadId, vpnIp, fcmToken, internalToken, callStateEnum);
            retryCount++;
        }

        return response;
    }

    public boolean declineIncomingCallRetry(String vivoIp, String threadId, String vpnIp, String fcmToken,
                                            String internalToken) {
        boolean response;
        int retryCount = 1;
        response = declineIncomingCall(vivoIp, threadId, vpnIp, fcmToken, internalToken);
        // Same four-attempt loop as sendCallStateRetry, but each attempt sends NO_CALL.
        while (!response && retryCount < MAX_RETRIES) {
            response = declineIncomingCall(vivoIp, threadId, vpnIp, fcmToken, internalToken);
            retryCount++;
        }

        return response;
    }

    public boolean answerIncomingCallRetry(String vivoIp, String threadId, String vpnIp, String fcmToken,
                                           String internalToken) {
        boolean response;
        int retryCount = 1;
        response = answerIncomingCall(vivoIp, threadId, vpnIp, fcmToken, internalToken);
        // Same four-attempt loop, with each attempt sending ONGOING_CALL.
        while (!response && retryCount < MAX_RETRIES) {
            response = answerIncomingCall(vivoIp, threadId, vpnIp, fcmToken, internalToken);
            retryCount++;
        }

        return response;
    }

    public boolean answerNotRetryIncomingCallRetry(String vivoIp, String threadId, String vpnIp, String fcmToken,
                                                   String internalToken) {
        // Despite the method name this makes one attempt only, and a false result is returned as
        // is.
        return answerIncomingCall(vivoIp, threadId, vpnIp, fcmToken, internalToken);
    }

    /**
     * Identical to sendCallState with the state fixed to NO_CALL, including the logging of a
     * refused answer.
     */
    private boolean declineIncomingCall(String vivoIp, String threadId, String vpnIp, String fcmToken,
                                        String internalToken) {
        boolean response = false;
        try {
            ProtoBuffers.Message message = MessageFactory.createAnswerCommand(Mobile.CallStateEnum.NO_CALL, vivoIp, vpnIp, fcmToken, internalToken);
            byte[] bytes = sendMessageWithResponse(threadId, MessageFactory.MOBILITY_PORT, message, desKey);

            if (bytes != null) {
                ProtoBuffers.Response responseMessage = MessageFactory.processMessageForResponse(bytes, Mobile.mobileAnswerResponse);
                Mobile.MobileAnswerResponse answerResponse = responseMessage.getExtension(Mobile.mobileAnswerResponse);
                response = answerResponse.getAllowed();
                if (!response) {
                    Log.e(TAG, "Answer response not allowed!! Reset devices.");
                }
            }
        } catch (Exception e) {
            Log.e("ENET", "Error al interpretar el mensaje de retorno", e);
        }

        return response;
    }

    /**
     * Identical to sendCallState with the state fixed to ONGOING_CALL.
     */
    private boolean answerIncomingCall(String vivoIp, String threadId, String vpnIp, String fcmToken,
                                       String internalToken) {
        boolean response = false;
        try {
            ProtoBuffers.Message message = MessageFactory.createAnswerCommand(Mobile.CallStateEnum.ONGOING_CALL, vivoIp, vpnIp, fcmToken, internalToken);
            byte[] bytes = sendMessageWithResponse(threadId, MessageFactory.MOBILITY_PORT, message, desKey);

            if (bytes != null) {
                ProtoBuffers.Response responseMessage = MessageFactory.processMessageForResponse(bytes, Mobile.mobileAnswerResponse);
                Mobile.MobileAnswerResponse answerResponse = responseMessage.getExtension(Mobile.mobileAnswerResponse);
                response = answerResponse.getAllowed();
                if (!response) {
                    Log.e(TAG, "Answer response not allowed!! Reset devices.");
                }
            }
        } catch (Exception e) {
            Log.e("ENET", "Error al interpretar el mensaje de retorno", e);
        }

        return response;
    }

    public void setPushToTalkEnabled(String vivoIp, boolean enabled) {
        ProtoBuffers.Message message = MessageFactory.createPushToTalkEvent(vivoIp, enabled);
        // The int that sendMessage returns is only logged, so this void method gives the caller no
        // success signal.
        int i = sendMessage(vivoIp, MessageFactory.MOBILITY_PORT, message, desKey);
        Log.d("ENET", String.format("Push to talk %d", i));
    }

    public enum State {
        NoCall, OngoingCall
    }
}
