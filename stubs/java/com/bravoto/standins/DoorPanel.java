/*
 * Stand-in for the building's gateway and door panels, devices these machines do not have. It
 * speaks their protocol for real: ENet packets (EnetHost) holding 3DES-encrypted protobuf
 * messages (the project's src/main/proto), on ports 56102 (panels, relays, doors, answer,
 * push-to-talk), 56104 (pairing keep-alive), 52102 (is in call) and 51402 (files, then TCP).
 * Ringing sends a push to the registered phones; the phone that answers gets the panel's SIP call
 * in its phone engine (the Linphone stand-in).
 */
package com.bravoto.standins;

import com.bravoto.lynx.protobuffers.Mobile;
import com.bravoto.lynx.protobuffers.ProtoBuffers;
import com.google.protobuf.ExtensionRegistry;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.imageio.ImageIO;

final class DoorPanel {
    static final String ADDRESS = "127.0.0.1";
    private static final int[] PORTS = {56102, 56104, 52102, 51402};
    private static final String CALLER = "\"Panel\" <sip:panel@" + ADDRESS + ">";

    private final Installation installation;
    private final PushServer push;
    /** Panel address to its name and relays. */
    private final Map<String, String> panels = new LinkedHashMap<>();
    private final Map<String, List<String>> relays = new ConcurrentHashMap<>();
    private final Set<String> unpaired = ConcurrentHashMap.newKeySet();
    final List<String> pairedDevices = new CopyOnWriteArrayList<>();
    final List<String> openedDoors = new CopyOnWriteArrayList<>();
    volatile Boolean pushToTalk;
    private volatile boolean ringing;
    private volatile LinphoneCall call;
    private volatile boolean running;
    private final List<Thread> threads = new ArrayList<>();
    private final ExtensionRegistry registry = ExtensionRegistry.newInstance();

    DoorPanel(Installation installation, PushServer push) {
        this.installation = installation;
        this.push = push;
        panels.put(ADDRESS, "Main entrance");
        panels.put("127.0.0.3", "Garage");
        relays.put(ADDRESS, Arrays.asList("Door", "Gate"));
        relays.put("127.0.0.3", Collections.singletonList("Garage door"));
        ProtoBuffers.registerAllExtensions(registry);
        Mobile.registerAllExtensions(registry);
    }

    void start() throws IOException {
        running = true;
        for (int port : PORTS) {
            long host = EnetHost.create(ADDRESS, port);
            if (host == 0) throw new IOException("Port " + port + " is busy");
            Thread thread = new Thread(() -> serve(host), "DoorPanel-" + port);
            thread.setDaemon(true);
            thread.start();
            threads.add(thread);
        }
    }

    void stop() throws InterruptedException {
        running = false;
        for (Thread thread : threads) thread.join();
    }

    /** A visitor calls: the phones get an incoming-call push, or a second-call push during a call. */
    String ring() {
        boolean inCall = isInCall();
        ringing = true;
        return push.push(inCall ? "SECOND_CALL" : "INCOMING_CALL", "Call from " + panels.get(ADDRESS));
    }

    /** The visitor leaves before anyone answers: the phones are told of a missed call. */
    String cancelRing() {
        ringing = false;
        LinphoneCall ringingCall = call;
        if (ringingCall != null && ringingCall.getState() == LinphoneCall.State.IncomingReceived) endCall();
        return push.push("MISSED_CALL", "Missed call from " + panels.get(ADDRESS));
    }

    /** The visitor hangs up during the call. */
    private String endCall() {
        LinphoneCore core = LinphoneCore.running();
        if (core != null && call != null) core.terminateCall(call);
        call = null;
        return push.push("END_CALL", "Call ended");
    }

    /** The gateway forgets the device: its next keep-alive is refused. */
    void unpair(String deviceName) {
        unpaired.add(deviceName);
        pairedDevices.remove(deviceName);
    }

    private boolean isInCall() {
        LinphoneCall current = call;
        return current != null && current.getState() != LinphoneCall.State.CallEnd
                && current.getState() != LinphoneCall.State.CallReleased;
    }

    private void serve(long host) {
        while (running) {
            byte[] packet = EnetHost.receive(host, 100);
            if (packet == null) continue;
            try {
                ProtoBuffers.Message message = ProtoBuffers.Message.parseFrom(cipher(Cipher.DECRYPT_MODE, packet), registry);
                if (!message.hasExtension(ProtoBuffers.command)) {
                    event(message.getExtension(ProtoBuffers.event));
                    continue;
                }
                ProtoBuffers.Response response = answer(message.getExtension(ProtoBuffers.command));
                ProtoBuffers.Message reply = ProtoBuffers.Message.newBuilder().setUuid(message.getUuid())
                        .setExtension(ProtoBuffers.response, response).build();
                EnetHost.reply(host, cipher(Cipher.ENCRYPT_MODE, reply.toByteArray()));
            } catch (IOException | GeneralSecurityException e) {
                // Not a message of this installation: dropped, as the gateway does.
            }
        }
        EnetHost.destroy(host);
    }

    private void event(ProtoBuffers.Event event) {
        if (event.hasExtension(Mobile.mobileSetPushToTalkEvent)) {
            pushToTalk = event.getExtension(Mobile.mobileSetPushToTalkEvent).getEnabled();
        }
    }

    private ProtoBuffers.Response answer(ProtoBuffers.Command command) throws IOException {
        ProtoBuffers.Response.Builder response = ProtoBuffers.Response.newBuilder();
        if (command.hasExtension(Mobile.deviceKeepAliveCommand)) {
            Mobile.DeviceKeepAliveCommand keepAlive = command.getExtension(Mobile.deviceKeepAliveCommand);
            int code = 403;
            if (installation.user.equals(keepAlive.getUsername()) && installation.password.equals(keepAlive.getPassword())
                    && !unpaired.contains(keepAlive.getDevicename())) {
                code = 200;
                if (!pairedDevices.contains(keepAlive.getDevicename())) pairedDevices.add(keepAlive.getDevicename());
            }
            response.setExtension(Mobile.deviceKeepAliveResponse, Mobile.DeviceKeepAliveResponse.newBuilder().setCode(code).build());
        } else if (command.hasExtension(Mobile.listPanelsCommand)) {
            Mobile.ListPanelsResponse.Builder list = Mobile.ListPanelsResponse.newBuilder();
            panels.forEach((ip, name) -> list.addPanels(Mobile.PanelInfo.newBuilder().setIpAddress(ip).setName(name)));
            response.setExtension(Mobile.listPanelsResponse, list.build());
        } else if (command.hasExtension(Mobile.mobileGetRelaysCommand)) {
            String panel = command.getExtension(Mobile.mobileGetRelaysCommand).getIpPanel();
            response.setExtension(Mobile.mobileGetRelaysResponse, Mobile.MobileGetRelaysResponse.newBuilder()
                    .addAllRelayTags(relays.getOrDefault(panel, Collections.emptyList())).build());
        } else if (command.hasExtension(Mobile.panelOpenDoorCommand)) {
            Mobile.MobileOpenDoorCommand open = command.getExtension(Mobile.panelOpenDoorCommand);
            boolean exists = relays.getOrDefault(open.getIpPanel(), Collections.emptyList()).contains(open.getRelayName());
            if (exists) openedDoors.add(panels.get(open.getIpPanel()) + "/" + open.getRelayName());
            response.setExtension(Mobile.mobileOpenDoorResponse, Mobile.MobileOpenDoorResponse.newBuilder().setResult(exists).build());
        } else if (command.hasExtension(Mobile.mobileAnswerCommand)) {
            response.setExtension(Mobile.mobileAnswerResponse, Mobile.MobileAnswerResponse.newBuilder()
                    .setAllowed(answerCall(command.getExtension(Mobile.mobileAnswerCommand))).build());
        } else if (command.hasExtension(Mobile.mobileIsInCallCommand)) {
            response.setExtension(Mobile.mobileIsInCallResponse, Mobile.MobileIsInCallResponse.newBuilder().setIsInCall(isInCall()).build());
        } else if (command.hasExtension(Mobile.fileTransferGetFileCommand)) {
            response.setExtension(Mobile.fileTransferGetFileResponse, sendFile(command.getExtension(Mobile.fileTransferGetFileCommand).getName()));
        }
        return response.build();
    }

    /**
     * Answering takes the ringing call (or asks the panel to call, when it is idle), and the panel
     * calls the phone; declining stops the ringing. A panel already in a call refuses another.
     */
    private boolean answerCall(Mobile.MobileAnswerCommand answer) {
        if (answer.getState() == Mobile.CallStateEnum.NO_CALL) {
            ringing = false;
            return true;
        }
        LinphoneCore core = LinphoneCore.running();
        if (core == null || !ringing && isInCall()) return false;
        ringing = false;
        call = core.receiveCall(CALLER, true);
        return call != null;
    }

    /** The panel's camera picture: sent once over TCP from a new port, announced with its SHA-1. */
    private Mobile.FileTransferGetFileResponse sendFile(String name) throws IOException {
        // Draws a fixed 160 by 120 dark-gray frame in place of a camera picture, so the requested
        // name does not change the image; the name only comes back as the response's id.
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 160; x++) {
            for (int y = 0; y < 120; y++) image.setRGB(x, y, Color.DARK_GRAY.getRGB());
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        byte[] bytes = jpeg.toByteArray();
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(ADDRESS));
        server.setSoTimeout(10000);
        Thread thread = new Thread(() -> {
            try (ServerSocket listening = server; Socket socket = listening.accept(); OutputStream out = socket.getOutputStream()) {
                out.write(bytes);
            } catch (IOException e) {
                // Nobody came for the file.
            }
        }, "DoorPanel-file");
        thread.setDaemon(true);
        thread.start();
        return Mobile.FileTransferGetFileResponse.newBuilder().setSuccess(true).setId(name)
                .setTcpPort(server.getLocalPort()).setSha1(sha1(bytes)).build();
    }

    private static String sha1(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] cipher(int mode, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DESede")
                .generateSecret(new DESedeKeySpec(installation.desKey.getBytes(StandardCharsets.UTF_8))));
        return cipher.doFinal(data);
    }
}
