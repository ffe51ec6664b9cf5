/*
 * Part of the door-panel stand-in (see DoorPanel): the host side of ENet, in the stand-in JNI
 * library stubs/enet/enet_android.c.
 */
package com.bravoto.standins;

final class EnetHost {
    static {
        System.loadLibrary("enet-android");
    }

    private EnetHost() {
    }

    /** A host listening on addr:port, or 0. */
    static native long create(String addr, int port);

    /** The next packet that arrives within timeout ms, or null; replies go to its sender. */
    static native byte[] receive(long host, int timeout);

    static native int reply(long host, byte[] content);

    static native void destroy(long host);
}
