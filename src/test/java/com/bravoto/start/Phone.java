package com.bravoto.start;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.bravoto.sdk.common.BravotoApp;
import com.bravoto.sdk.util.SharedPreferencesManager;
import com.bravoto.sdk.vpn.strongswan.logic.VpnStateService;
import com.bravoto.standins.StandIns;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A phone with the app, its stand-ins on loopback and the Android host: the start of each test.
 * The licence server refuses every licence, so the tests of what lies behind the licence begin
 * with the state a granted licence (and a link, and a pairing) leaves in the app.
 */
public final class Phone implements AutoCloseable {
    public final Context app = RuntimeEnvironment.getApplication();
    public final StandIns standIns;
    public final Host host;
    public final Screen screen;

    public Phone() throws Exception {
        standIns = StandIns.start(app);
        host = new Host();
        screen = new Screen(host);
    }

    public SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** A granted licence: a video licence, or an audio one. */
    public Phone licensed(boolean video) {
        String tag = video ? "video" : "audio";
        preferences().edit()
                .putString("license_code", "LX-12345")
                .putBoolean("isAuthorized", true)
                .putBoolean("checked", true)
                .putString("mobile_token", "granted-token")
                .putLong("expiration", System.currentTimeMillis() + 365L * 24 * 3600 * 1000)
                .putString("license", "{\"id\":1,\"name\":\"Lynxed " + tag + "\",\"description\":\"Resident\","
                        + "\"capabilities\":[{\"id\":1,\"name\":\"" + tag + "\",\"tag\":\"" + tag + "\"}]}")
                .putString("email", "ana@example.com").putString("phone", "+34 961 234 567").putString("country", "ES")
                .putBoolean("is_cluf_accepted", true)
                .commit();
        return this;
    }

    /** The router's pairing file downloaded and read, as a link leaves it before the VPN starts. */
    public Phone linked() throws Exception {
        File folder = app.getDir("unzip", Context.MODE_PRIVATE);
        try (InputStream in = new URL(standIns.pairingUrl()).openStream(); ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                try (FileOutputStream out = new FileOutputStream(new File(folder, entry.getName()))) {
                    zip.transferTo(out);
                }
                if (entry.getName().endsWith(".p12")) new SharedPreferencesManager(app).setP12Path(new File(folder, entry.getName()).getPath());
            }
        }
        SharedPreferencesManager preferences = new SharedPreferencesManager(app);
        preferences.setVivoIP("127.0.0.1");
        preferences.setRlynxIp("127.0.0.1");
        preferences.setWanIp("127.0.0.1");
        preferences.setWannetMask("255.0.0.0");
        preferences.setVivoUser(standIns.user());
        preferences.setVivoPassword(standIns.password());
        preferences.setDesKey(standIns.desKey());
        preferences.setVpnLynxedServer("127.0.0.1");
        preferences.setVpnLocal(standIns.user() + "@lynxed");
        preferences.setVpnRemote("gateway@lynxed");
        preferences.setVpnInstallation(standIns.installationId());
        preferences.setVpnBlock("A");
        preferences.setVpnHomeNumber("1A");
        preferences.setDeviceName(Build.MODEL);
        preferences.setHardwareId("phone-hardware-id");
        return this;
    }

    /** ... and the pairing with the gateway done (the user agreed to its VPN): the device is linked. */
    public Phone paired() {
        new SharedPreferencesManager(app).setPaired(true);
        host.agreeToVpn();
        return this;
    }

    /** Starts the app with the device linked: its VPN comes up with the stored pairing. */
    public Activity startConnected() {
        Activity main = host.start();
        if (!host.until(() -> BravotoApp.Companion.getVPNStatus() == VpnStateService.State.CONNECTED, 20000)) {
            throw new AssertionError("The VPN did not connect");
        }
        host.run(1500);
        return main;
    }

    @Override
    public void close() throws Exception {
        host.stop();
        standIns.stop();
    }
}
