/*
 * Builds the protobuf Message envelopes the SDK sends to panels and devices, and unwraps the ones
 * it receives. Each public builder fills one typed Mobile payload, wraps it as an extension of a
 * Command or Event, and passes it with a uid to a private createMessage overload. That overload
 * stores the uid as UTF-8 bytes and attaches the Command or Event as an extension of Message. The
 * two process methods go the other way, parsing decrypted bytes into a Response or Event. The
 * class keeps no state, and callers pick a destination port from its constants.
 */
package com.bravoto.sdk.lynxed.messages;

import android.util.Log;

import com.bravoto.lynx.protobuffers.Mobile;
import com.bravoto.lynx.protobuffers.ProtoBuffers;
import com.bravoto.lynx.protobuffers.ProtoBuffers.Command;
import com.bravoto.lynx.protobuffers.ProtoBuffers.Event;
import com.bravoto.lynx.protobuffers.ProtoBuffers.Message;
import com.bravoto.lynx.protobuffers.ProtoBuffers.Response;
import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionLite;
import com.google.protobuf.ExtensionRegistryLite;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Random;

final class MessageFactory {
    public static final int RELIABLE_PORT = 52102;
    public static final int PAIR_STATUS_PORT = 56104;
    public static final int FILE_TRANSFER_PORT = 51402;
    public static final int MOBILITY_PORT = 56102;

    /**
     * Exclusive upper bound for generateUid, so uids run from 000000 to 099999.
     */
    private static final int MAX_UID = 100000;

    private MessageFactory() {
    }

    /**
     * Draws a fresh uid and delegates; the overload below takes a caller-chosen uid instead.
     */
    public static Message createKeepAliveEvent(String ipVpn, String userName, String deviceName, String password, final String appId, final String pushToken, LicenseType licenseType) {
        final String uid = generateUid();
        return createKeepAliveEvent(uid, ipVpn, userName, deviceName, password, appId, pushToken, licenseType);
    }

    public static Message createKeepAliveEvent(String uid, String ipVpn, String userName, String deviceName, String password, final String appId, final String pushToken, LicenseType licenseType) {

        // Only LicenseType.Audio maps to LICENSE_AUDIO, while Full and a null licenseType both
        // become LICENSE_FULL. Unlike the command form below, this event carries no device type.
        final Mobile.DeviceKeepAliveEvent event = Mobile.DeviceKeepAliveEvent.newBuilder()
                .setIp(ipVpn)
                .setUsername(userName)
                .setPassword(password)
                .setDevicename(deviceName)
                .setAppid(appId)
                .setTokenid(pushToken)
                .setLicense(licenseType == LicenseType.Audio ? Mobile.LicenseType.LICENSE_AUDIO : Mobile.LicenseType.LICENSE_FULL)
                .build();

        final Event protoBufEvent = Event.newBuilder()
                .setExtension(Mobile.deviceKeepAliveEvent, event)
                .build();

        return MessageFactory.createMessage(uid, protoBufEvent);
    }

    public static Message createKeepAliveCommand(String ipVpn, String userName, String deviceName, String password, final String appId, final String pushToken, LicenseType licenseType) {
        final String uid = generateUid();
        return createKeepAliveCommand(uid, ipVpn, userName, deviceName, password, appId, pushToken, licenseType);
    }

    public static Message createKeepAliveCommand(String uid, String ipVpn, String userName, String deviceName, String password, final String appId, final String pushToken, LicenseType licenseType) {

        // Same fields as the keep-alive event plus devicetype ANDROID, with the same licence rule
        // where only Audio yields LICENSE_AUDIO.
        final Mobile.DeviceKeepAliveCommand command = Mobile.DeviceKeepAliveCommand.newBuilder()
                .setIp(ipVpn)
                .setUsername(userName)
                .setPassword(password)
                .setDevicename(deviceName)
                .setDevicetype(Mobile.DeviceType.ANDROID)
                .setAppid(appId)
                .setTokenid(pushToken)
                .setLicense(licenseType == LicenseType.Audio ? Mobile.LicenseType.LICENSE_AUDIO : Mobile.LicenseType.LICENSE_FULL)
                .build();

        final Command protoBufCommand = Command.newBuilder()
                .setExtension(Mobile.deviceKeepAliveCommand, command)
                .build();

        return MessageFactory.createMessage(uid, protoBufCommand);
    }

    public static Message createGetRelayCommand(final String ipPanel) {
        final Mobile.MobileGetRelaysCommand relaysCommand = Mobile.MobileGetRelaysCommand.newBuilder()
                .setIpPanel(ipPanel)
                .build();

        final Command protoBufCommand = Command.newBuilder()
                .setExtension(Mobile.mobileGetRelaysCommand, relaysCommand)
                .build();

        return MessageFactory.createMessage(MessageFactory.generateUid(), protoBufCommand);
    }

    /**
     * isDoor fills the doormatic flag. The payload goes under the panelOpenDoorCommand extension,
     * which is the one a receiver must register to read it.
     */
    public static Message createGetOpenDoorCommand(String relayName, boolean isDoor, final String ipPanel) {
        final Mobile.MobileOpenDoorCommand command = Mobile.MobileOpenDoorCommand.newBuilder()
                .setDoormatic(isDoor)
                .setRelayName(relayName)
                .setIpPanel(ipPanel)
                .build();

        final Command protoBufCommand = Command.newBuilder()
                .setExtension(Mobile.panelOpenDoorCommand, command)
                .build();

        return MessageFactory.createMessage(MessageFactory.generateUid(), protoBufCommand);
    }

    /**
     * Each argument is copied into the MobileAnswerCommand as given. A generated protobuf setter
     * throws NullPointerException on a null string, so every string here must be non-null.
     */
    public static Message createAnswerCommand(final Mobile.CallStateEnum state,
                                              final String gateway,
                                              final String deviceIp,
                                              final String deviceToken,
                                              String vivoIp) {
        final Mobile.MobileAnswerCommand mobileAnswerCommand = Mobile.MobileAnswerCommand.newBuilder()
                .setState(state)
                .setGateway(gateway)
                .setDeviceToken(deviceToken)
                .setDeviceIp(deviceIp)
                .setVivoIp(vivoIp)
                .build();

        final Command protoBufCommand = Command.newBuilder()
                .setExtension(Mobile.mobileAnswerCommand, mobileAnswerCommand)
                .build();

        return MessageFactory.createMessage(MessageFactory.generateUid(), protoBufCommand);
    }

    /**
     * The payload is empty; the extension alone identifies the request.
     */
    public static Message createIsInCallStateCommand() {
        final Mobile.MobileIsInCallCommand mobileIsInCallCommand = Mobile.MobileIsInCallCommand.newBuilder().build();

        final Command protoBufCommand = Command.newBuilder()
                .setExtension(Mobile.mobileIsInCallCommand, mobileIsInCallCommand)
                .build();

        return MessageFactory.createMessage(MessageFactory.generateUid(), protoBufCommand);
    }

    /**
     * port is stored as the request's udpPort field, separate from the port the message itself is
     * sent to.
     */
    public static Message createGetFileCommand(final String fileName, final int port) {
        final Mobile.FileTransferGetFileCommand getFileCommand = Mobile.FileTransferGetFileCommand.newBuilder()
                .setName(fileName)
                .setUdpPort(port)
                .build();

        final Command protoBufCommand = Command.newBuilder()
                .setExtension(Mobile.fileTransferGetFileCommand, getFileCommand)
                .build();

        return MessageFactory.createMessage(MessageFactory.generateUid(), protoBufCommand);
    }

    /**
     * Built as an Event rather than a Command, so it goes through the Event overload of
     * createMessage.
     */
    public static Message createPushToTalkEvent(final String ipPanel, final boolean enabled) {
        final Mobile.MobileSetPushToTalkEvent setPushToTalkEvent = Mobile.MobileSetPushToTalkEvent.newBuilder()
                .setIpPanel(ipPanel)
                .setEnabled(enabled)
                .build();

        final Event protoBufEvent = Event.newBuilder()
                .setExtension(Mobile.mobileSetPushToTalkEvent, setPushToTalkEvent)
                .build();

        return MessageFactory.createMessage(MessageFactory.generateUid(), protoBufEvent);
    }

    /**
     * Empty payload, like the in-call query; the extension alone marks the request.
     */
    public static Message createListPanelsCommand() {
        final Mobile.ListPanelsCommand listPanelsCommand = Mobile.ListPanelsCommand.newBuilder().build();

        final Command protoBufCommand = Command.newBuilder()
                .setExtension(Mobile.listPanelsCommand, listPanelsCommand)
                .build();

        return MessageFactory.createMessage(MessageFactory.generateUid(), protoBufCommand);
    }

    /**
     * Registers both the response wrapper and the caller's inner extension before parsing. Without
     * the inner one, protobuf lite keeps that payload as unknown fields, and reading it from the
     * returned Response yields only its default instance. Malformed bytes raise IOException.
     * Example: PairStatusHandler passes Mobile.deviceKeepAliveResponse and then reads that
     * extension from the result.
     */
    public static Response processMessageForResponse(byte[] data, ExtensionLite extension) throws IOException {
        ExtensionRegistryLite registry = ExtensionRegistryLite.newInstance();
        registry.add(ProtoBuffers.response);
        registry.add(extension);

        Message receivedMessage = Message.parseFrom(data, registry);

        return receivedMessage.getExtension(ProtoBuffers.response);
    }

    /**
     * Event counterpart of processMessageForResponse. If the message holds no event extension, the
     * Event default instance is returned.
     */
    public static Event processMessageForEvent(byte[] data, ExtensionLite extension) throws IOException {
        ExtensionRegistryLite registry = ExtensionRegistryLite.newInstance();
        registry.add(ProtoBuffers.event);
        registry.add(extension);

        Message receivedMessage = Message.parseFrom(data, registry);

        return receivedMessage.getExtension(ProtoBuffers.event);
    }

    /**
     * If UTF-8 encoding of the uid fails, it logs the error and returns null, so callers receive
     * null instead of a message.
     */
    private static Message createMessage(String uid, Command protoBufCommand) {
        Message message = null;
        try {
            message = Message.newBuilder()
                    .setUuid(convertUid(uid))
                    .setExtension(ProtoBuffers.command, protoBufCommand)
                    .build();
        } catch (UnsupportedEncodingException e) {
            Log.e("Error de conversi\u00f3n", "Error en la conversion a utf-8", e);
        }
        return message;
    }

    /**
     * Event counterpart of the Command overload, with the same null result when encoding fails.
     */
    private static Message createMessage(String uid, Event protoBufEvent) {
        Message message = null;
        try {
            message = Message.newBuilder()
                    .setUuid(convertUid(uid))
                    .setExtension(ProtoBuffers.event, protoBufEvent)
                    .build();
        } catch (UnsupportedEncodingException e) {
            Log.e("Error de conversi\u00f3n", "Error en la conversion a utf-8", e);
        }
        return message;
    }

    /**
     * A six-digit uid becomes six bytes. Receivers read it back with toStringUtf8, as
     * MessageSender's log does.
     */
    private static ByteString convertUid(String uid) throws UnsupportedEncodingException {
        byte[] uid_bytes = uid.getBytes("utf-8");
        return ByteString.copyFrom(uid_bytes);
    }

    /**
     * Picks a value from 0 to 99999 and zero-pads it to six digits, so 4217 becomes "004217".
     * Values are drawn at random, so two messages can share a uid.
     */
    private static String generateUid() {
        Random random = new Random();
        int number = random.nextInt(MAX_UID);
        return String.format(Locale.getDefault(), "%06d", number);
    }

    /**
     * Selects the licence field of keep-alive messages; only Audio maps to the audio-only licence.
     */
    public enum LicenseType {
        Full,
        Audio
    }

}
