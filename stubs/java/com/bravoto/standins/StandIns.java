/*
 * Starts and stops, on loopback, every stand-in of the outside world the app talks to: the
 * licence server, the push-registration API, the call-control API, the intercom router and the
 * door panel (see each class). The HTTP ports are those the app's settings name; the router's
 * is ROUTER_PORT.
 */
package com.bravoto.standins;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class StandIns {
    public static final int ROUTER_PORT = 18084;

    private final Installation installation = new Installation();
    private final LicenseServer license = new LicenseServer();
    private final PushServer push;
    private final CallControlServer callControl = new CallControlServer(installation);
    private final RouterServer router;
    private final DoorPanel panel;

    private StandIns(String pushToken, String caCertificate) {
        push = new PushServer(pushToken);
        router = new RouterServer(installation, caCertificate);
        panel = new DoorPanel(installation, push);
    }

    /** Starts them all with the settings of the app's context. */
    public static StandIns start(Context context) throws Exception {
        String caCertificate;
        try (InputStream in = context.getAssets().open("certificate.cer")) {
            caCertificate = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        StandIns standIns = new StandIns(setting(context, "mensamatic_auth_token"), caCertificate);
        standIns.license.start(port(context, "license_base_url"));
        standIns.push.start(port(context, "mensamatic_base_url"));
        standIns.callControl.start(port(context, "call_control_base_url"));
        standIns.router.start(ROUTER_PORT);
        standIns.panel.start();
        return standIns;
    }

    private static String setting(Context context, String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    private static int port(Context context, String name) {
        return Uri.parse(setting(context, name)).getPort();
    }

    public void stop() throws InterruptedException {
        panel.stop();
        router.stop();
        callControl.stop();
        push.stop();
        license.stop();
    }

    /** The text of the QR code on the router. */
    public String pairingUrl() {
        return router.pairingUrl();
    }

    /**
     * The DTMF code the router plays: *name#id#port*, name 12 being the router's host name
     * f12.router.intercom.example, which stubs/hosts maps to this machine.
     */
    public String pairingDtmf() {
        return "*12#" + installation.pairingId + "#" + ROUTER_PORT + "*";
    }

    public String ring() {
        return panel.ring();
    }

    public String cancelRing() {
        return panel.cancelRing();
    }

    public void unpair(String deviceName) {
        panel.unpair(deviceName);
    }

    /** The requests the licence server refused, oldest first. */
    public java.util.List<org.json.JSONObject> licenceRequests() {
        return license.requests;
    }

    /** "METHOD path" of each request the call-control API got, oldest first. */
    public java.util.List<String> callControlRequests() {
        return callControl.calls;
    }

    public boolean isPushConfirmed(String pushId) {
        return push.isConfirmed(pushId);
    }

    public int registeredDevices() {
        return push.deviceCount();
    }

    public java.util.List<String> pairedDevices() {
        return panel.pairedDevices;
    }

    public java.util.List<String> openedDoors() {
        return panel.openedDoors;
    }

    /** What a successful licence and link leave in the app: the installation's pairing values. */
    public String desKey() {
        return installation.desKey;
    }

    public String user() {
        return installation.user;
    }

    public String password() {
        return installation.password;
    }

    public String installationId() {
        return installation.id;
    }
}
