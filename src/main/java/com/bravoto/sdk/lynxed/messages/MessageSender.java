/*
 * Sends protobuf messages over the Libenet transport, applying Triple DES to payloads in both
 * directions. sendMessage sends one encrypted message and returns Libenet's int result.
 * sendMessageWithResponse also passes RESPONSE_TIMEOUT_MS to Libenet and decrypts the reply, and
 * listenMessage decrypts whatever enetListen returns. sendAsyncMessage runs sendMessage on an
 * AsyncTask. Each method encrypts or decrypts with the key argument of that call.
 */
package com.bravoto.sdk.lynxed.messages;

import android.os.AsyncTask;
import android.util.Log;

import com.bravoto.lynx.protobuffers.ProtoBuffers;
import com.bravoto.sdk.lynxed.util.TripleDESCryptor;

class MessageSender {

    private static final String TAG_NAME = "ENET ";
    /** How long a request waits for the device to connect and to answer, in milliseconds. */
    private static final int RESPONSE_TIMEOUT_MS = 3000;

    protected final String desKey;

    protected MessageSender(String desKey) {
        this.desKey = desKey;
    }

    /**
     * Returns Libenet's code unchanged; this class gives it no meaning of its own.
     */
    protected int sendMessage(String ip, int port, ProtoBuffers.Message message, String desKey) {

        Log.d(TAG_NAME + this.getClass().getSimpleName(), ip + ":" + Integer.toString(port) + ";messageSent=" + message);
        byte[] data = TripleDESCryptor.Companion.encrypt(desKey, message.toByteArray());
        int result = Libenet.enetSendLength(ip, port, data, data.length);

        Log.d(TAG_NAME + this.getClass().getSimpleName(), ip + ":" + Integer.toString(port) + ";result=" + Integer.toString(result));
        return result;
    }

    /**
     * Returns null when Libenet gives no data; otherwise it returns the decrypted bytes, ready for
     * MessageFactory.processMessageForResponse.
     */
    protected byte[] sendMessageWithResponse(String ip, int port, ProtoBuffers.Message message, String desKey) {

        Log.d(TAG_NAME + this.getClass().getSimpleName(), ip + ":" + Integer.toString(port) + ";messageSent=" + message.getUuid().toStringUtf8());

        byte[] encryptedData = TripleDESCryptor.Companion.encrypt(desKey, message.toByteArray());

        byte[] responseData = Libenet.enetSendWithResponse(ip, port, encryptedData, RESPONSE_TIMEOUT_MS);

        byte[] unencryptedData = null;
        if (responseData != null) {
            unencryptedData = TripleDESCryptor.Companion.decrypt(desKey, responseData);
        }

        return unencryptedData;
    }

    /**
     * The received bytes are decrypted with the same key scheme as outgoing messages; null from
     * enetListen passes through as null.
     */
    protected byte[] listenMessage(String ip, int port, String desKey) {
        byte[] data;
        Log.d(TAG_NAME + this.getClass().getSimpleName(), "Listen: " + ip + ":" + Integer.toString(port));
        data = Libenet.enetListen(ip, port);
        byte[] unencryptedData = null;
        if (data != null) {
            unencryptedData = TripleDESCryptor.Companion.decrypt(desKey, data);
        }
        return unencryptedData;
    }

    /**
     * Fire-and-forget: this returns before the message is sent, and the result of sendMessage is
     * dropped.
     */
    protected void sendAsyncMessage(String ip, int port, ProtoBuffers.Message message, String desKey) {
        (new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                sendMessage(ip, port, message, desKey);
                return null;
            }
        }).execute((Void) null);
    }

    /**
     * Returns only the shared prefix, without the subclass name that the log calls append.
     */
    protected String getTag() {
        return TAG_NAME;
    }

}
