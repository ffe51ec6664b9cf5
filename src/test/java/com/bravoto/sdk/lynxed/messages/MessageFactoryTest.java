/*
 * Checks two messages from MessageFactory. The first is an open-door command that is encrypted and
 * decrypted with TripleDESCryptor under one key, then parsed with its extensions registered; it
 * must keep its relay name and panel IP. The second is a keep-alive command, which must carry the
 * caller's uid as its UTF-8 uuid.
 */
package com.bravoto.sdk.lynxed.messages;

import static org.junit.Assert.assertEquals;

import com.bravoto.lynx.protobuffers.Mobile;
import com.bravoto.lynx.protobuffers.ProtoBuffers;
import com.bravoto.sdk.lynxed.util.TripleDESCryptor;
import com.google.protobuf.ExtensionRegistryLite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageFactoryTest {

    @Test
    public void openDoorCommandSurvivesTheCipher() throws Exception {
        // The same 24-character string encrypts and decrypts.
        String key = "0123456789abcdefghijklmn";
        ProtoBuffers.Message message = MessageFactory.createGetOpenDoorCommand("relay1", false, "10.0.0.5");
        byte[] wire = TripleDESCryptor.Companion.encrypt(key, message.toByteArray());
        // Without both extensions registered, parseFrom keeps them as unknown fields and
        // getExtension returns defaults, which would fail the checks.
        ExtensionRegistryLite registry = ExtensionRegistryLite.newInstance();
        registry.add(ProtoBuffers.command);
        registry.add(Mobile.panelOpenDoorCommand);
        ProtoBuffers.Message received = ProtoBuffers.Message.parseFrom(TripleDESCryptor.Companion.decrypt(key, wire), registry);
        // The door command is nested: an extension inside the command extension of the message.
        Mobile.MobileOpenDoorCommand command = received.getExtension(ProtoBuffers.command).getExtension(Mobile.panelOpenDoorCommand);
        assertEquals("relay1", command.getRelayName());
        assertEquals("10.0.0.5", command.getIpPanel());
    }

    @Test
    public void keepAliveCommandKeepsTheCallersUid() {
        ProtoBuffers.Message message = MessageFactory.createKeepAliveCommand("000042", "10.8.0.2", "user", "Phone", "secret", "app", "token", MessageFactory.LicenseType.Full);
        // "000042" must come back with its leading zeros, as the string's bytes.
        assertEquals("000042", message.getUuid().toStringUtf8());
    }
}
