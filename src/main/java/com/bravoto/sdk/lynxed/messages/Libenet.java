package com.bravoto.sdk.lynxed.messages;

/**
 * Static holder for native send functions. Class initialisation loads enet-android, so the first
 * use throws UnsatisfiedLinkError if that library cannot be loaded.
 */
final class Libenet {
    static {
        System.loadLibrary("enet-android");
    }

    /**
     * Named error codes, all negative.
     */
    static public final int PACKET_SEND_ERROR = -1;
    static public final int CLIENT_ERROR = -2;
    static public final int HOST_ERROR = -3;
    static public final int CONN_RESET_BY_PEER = -4;
    private Libenet() {
    }

    /**
     * Sends the content to the given address and port.
     */
    public static native int enetSend(String dstIp, int port, byte[] content);

    /**
     * Sends the content and returns the received response.
     */
    public static native byte[] enetSendWithResponse(String dstIp, int port, byte[] content, int timeout);

    /**
     * Sends the content with the given packet length.
     */
    public static native int enetSendLength(String dstIp, int port, byte[] content, int length);

    public static native byte[] enetListen(String addr, int port);
}
