/*
 * Stand-in for libenet-android, the JNI wrapper over ENet that the app loads as "enet-android".
 * It implements the four natives of com.bravoto.sdk.lynxed.messages.Libenet over Debian's libenet,
 * plus the host side (com.bravoto.standins.EnetHost) that the door-panel stand-in listens with.
 * Every packet is sent reliably on channel 0. Timeouts are in milliseconds.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <enet/enet.h>

#define PACKET_SEND_ERROR (-1)
#define CLIENT_ERROR (-2)
#define HOST_ERROR (-3)
#define CONN_RESET_BY_PEER (-4)
#define CONNECT_TIMEOUT 1000

static int ready = 0;

static int init(void) {
    if (!ready && enet_initialize() == 0) ready = 1;
    return ready;
}

static jbyteArray to_java(JNIEnv *env, const void *data, size_t length) {
    jbyteArray array = (*env)->NewByteArray(env, (jsize) length);
    (*env)->SetByteArrayRegion(env, array, 0, (jsize) length, (const jbyte *) data);
    return array;
}

/* Waits up to timeout ms for an event of the given type; other events are dropped, and a client
 * (not a host serving many peers) gives up when its peer disconnects. */
static int wait_for(ENetHost *host, ENetEvent *event, ENetEventType type, int timeout) {
    int client = host->peerCount == 1;
    enet_uint32 end = enet_time_get() + (enet_uint32) timeout;
    while (1) {
        enet_uint32 now = enet_time_get();
        if (now >= end) return 0;
        int result = enet_host_service(host, event, end - now);
        if (result <= 0) return result;
        if (event->type == type) return 1;
        if (client && event->type == ENET_EVENT_TYPE_DISCONNECT) return CONN_RESET_BY_PEER;
        if (event->type == ENET_EVENT_TYPE_RECEIVE) enet_packet_destroy(event->packet);
    }
}

/* Connects a new client host to ip:port; returns an error code or 0 with *host and *peer set. */
static int open_peer(JNIEnv *env, jstring ip, jint port, int timeout, ENetHost **host, ENetPeer **peer) {
    ENetAddress address;
    ENetEvent event;
    const char *name = (*env)->GetStringUTFChars(env, ip, NULL);
    int bad = !init() || enet_address_set_host(&address, name) != 0;
    (*env)->ReleaseStringUTFChars(env, ip, name);
    if (bad) return HOST_ERROR;
    address.port = (enet_uint16) port;
    *host = enet_host_create(NULL, 1, 1, 0, 0);
    if (*host == NULL) return CLIENT_ERROR;
    *peer = enet_host_connect(*host, &address, 1, 0);
    if (*peer == NULL || wait_for(*host, &event, ENET_EVENT_TYPE_CONNECT, timeout) != 1) {
        enet_host_destroy(*host);
        return HOST_ERROR;
    }
    return 0;
}

static void close_peer(ENetHost *host, ENetPeer *peer) {
    ENetEvent event;
    enet_peer_disconnect(peer, 0);
    if (wait_for(host, &event, ENET_EVENT_TYPE_DISCONNECT, 500) != CONN_RESET_BY_PEER) enet_peer_reset(peer);
    enet_host_destroy(host);
}

static int send_bytes(JNIEnv *env, ENetHost *host, ENetPeer *peer, jbyteArray content, jint length) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, content, NULL);
    ENetPacket *packet = enet_packet_create(bytes, (size_t) length, ENET_PACKET_FLAG_RELIABLE);
    (*env)->ReleaseByteArrayElements(env, content, bytes, JNI_ABORT);
    if (packet == NULL || enet_peer_send(peer, 0, packet) != 0) return PACKET_SEND_ERROR;
    enet_host_flush(host);
    return length;
}

static jint send_and_close(JNIEnv *env, jstring ip, jint port, jbyteArray content, jint length) {
    ENetHost *host;
    ENetPeer *peer;
    int result = open_peer(env, ip, port, CONNECT_TIMEOUT, &host, &peer);
    if (result != 0) return result;
    result = send_bytes(env, host, peer, content, length);
    close_peer(host, peer);
    return result;
}

JNIEXPORT jint JNICALL Java_com_bravoto_sdk_lynxed_messages_Libenet_enetSend(
        JNIEnv *env, jclass cls, jstring ip, jint port, jbyteArray content) {
    return send_and_close(env, ip, port, content, (*env)->GetArrayLength(env, content));
}

JNIEXPORT jint JNICALL Java_com_bravoto_sdk_lynxed_messages_Libenet_enetSendLength(
        JNIEnv *env, jclass cls, jstring ip, jint port, jbyteArray content, jint length) {
    return send_and_close(env, ip, port, content, length);
}

/* Sends the content and returns the first packet that comes back within timeout ms, or null. */
JNIEXPORT jbyteArray JNICALL Java_com_bravoto_sdk_lynxed_messages_Libenet_enetSendWithResponse(
        JNIEnv *env, jclass cls, jstring ip, jint port, jbyteArray content, jint timeout) {
    ENetHost *host;
    ENetPeer *peer;
    ENetEvent event;
    jbyteArray reply = NULL;
    if (open_peer(env, ip, port, timeout, &host, &peer) != 0) return NULL;
    if (send_bytes(env, host, peer, content, (*env)->GetArrayLength(env, content)) >= 0
            && wait_for(host, &event, ENET_EVENT_TYPE_RECEIVE, timeout) == 1) {
        reply = to_java(env, event.packet->data, event.packet->dataLength);
        enet_packet_destroy(event.packet);
    }
    close_peer(host, peer);
    return reply;
}

static ENetHost *create_host(JNIEnv *env, jstring addr, jint port) {
    ENetAddress address;
    const char *name = (*env)->GetStringUTFChars(env, addr, NULL);
    int bad = !init() || enet_address_set_host(&address, name) != 0;
    (*env)->ReleaseStringUTFChars(env, addr, name);
    if (bad) return NULL;
    address.port = (enet_uint16) port;
    return enet_host_create(&address, 32, 1, 0, 0);
}

/* Listens on addr:port for one packet (up to 30 s) and returns it, or null. */
JNIEXPORT jbyteArray JNICALL Java_com_bravoto_sdk_lynxed_messages_Libenet_enetListen(
        JNIEnv *env, jclass cls, jstring addr, jint port) {
    ENetEvent event;
    jbyteArray data = NULL;
    ENetHost *host = create_host(env, addr, port);
    if (host == NULL) return NULL;
    if (wait_for(host, &event, ENET_EVENT_TYPE_RECEIVE, 30000) == 1) {
        data = to_java(env, event.packet->data, event.packet->dataLength);
        enet_packet_destroy(event.packet);
    }
    enet_host_destroy(host);
    return data;
}

/* Host side for the door-panel stand-in: one host per port, replies go to the last sender. */
typedef struct { ENetHost *host; ENetPeer *last; } Server;

JNIEXPORT jlong JNICALL Java_com_bravoto_standins_EnetHost_create(JNIEnv *env, jclass cls, jstring addr, jint port) {
    ENetHost *host = create_host(env, addr, port);
    if (host == NULL) return 0;
    Server *server = calloc(1, sizeof(Server));
    server->host = host;
    return (jlong) (intptr_t) server;
}

JNIEXPORT jbyteArray JNICALL Java_com_bravoto_standins_EnetHost_receive(JNIEnv *env, jclass cls, jlong handle, jint timeout) {
    Server *server = (Server *) (intptr_t) handle;
    ENetEvent event;
    jbyteArray data = NULL;
    int result = wait_for(server->host, &event, ENET_EVENT_TYPE_RECEIVE, timeout);
    if (result == 1) {
        server->last = event.peer;
        data = to_java(env, event.packet->data, event.packet->dataLength);
        enet_packet_destroy(event.packet);
    }
    return data;
}

JNIEXPORT jint JNICALL Java_com_bravoto_standins_EnetHost_reply(JNIEnv *env, jclass cls, jlong handle, jbyteArray content) {
    Server *server = (Server *) (intptr_t) handle;
    if (server->last == NULL) return PACKET_SEND_ERROR;
    return send_bytes(env, server->host, server->last, content, (*env)->GetArrayLength(env, content));
}

JNIEXPORT void JNICALL Java_com_bravoto_standins_EnetHost_destroy(JNIEnv *env, jclass cls, jlong handle) {
    Server *server = (Server *) (intptr_t) handle;
    enet_host_destroy(server->host);
    free(server);
}
