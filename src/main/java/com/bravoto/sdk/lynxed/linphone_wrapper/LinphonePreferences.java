/*
 * Keeps one lazily built instance over a private preferences file opened through the application
 * context. Every getter reads the file directly with its own default, and every setter writes with
 * apply.
 */
package com.bravoto.sdk.lynxed.linphone_wrapper;

import android.content.Context;
import android.content.SharedPreferences;

import org.linphone.core.LinphoneCore;

/**
 * The phone engine's own settings (ringtone, logs, camera, SIP port, tunnel, Wi-Fi only, video
 * requests), kept in their own preferences file. The SIP port also goes to the running core's
 * configuration.
 */
public class LinphonePreferences {
    private static LinphonePreferences instance;
    private final SharedPreferences preferences;

    private LinphonePreferences(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("linphone_preferences", Context.MODE_PRIVATE);
    }

    /**
     * The method is synchronized so that two first callers cannot build two instances. After the
     * first call, the context passed in is ignored.
     */
    public static synchronized LinphonePreferences getInstance(Context context) {
        if (instance == null) instance = new LinphonePreferences(context);
        return instance;
    }

    public String getRingtone(String defaultRingtone) {
        return preferences.getString("ringtone", defaultRingtone);
    }

    public boolean isDebugEnabled() {
        return preferences.getBoolean("debug", false);
    }

    public boolean useFrontCam() {
        return preferences.getBoolean("front_camera", true);
    }

    /**
     * The port is stored first, so it is kept even when no LinphoneManager or core exists yet. A
     * running core also gets it in its configuration, under sip / sip_port.
     */
    public void usePort(int port) {
        preferences.edit().putInt("sip_port", port).apply();
        LinphoneManager manager = LinphoneManager.Companion.getInstance();
        LinphoneCore core = manager != null ? manager.getLinphoneCore() : null;
        if (core != null) core.getConfig().setInt("sip", "sip_port", port);
    }

    public String getTunnelHost() {
        return preferences.getString("tunnel_host", null);
    }

    public int getTunnelPort() {
        // With no saved value, the tunnel port is 443. The tunnel host and mode default to null
        // instead.
        return preferences.getInt("tunnel_port", 443);
    }

    public String getTunnelMode() {
        return preferences.getString("tunnel_mode", null);
    }

    public boolean isWifiOnlyEnabled() {
        return preferences.getBoolean("wifi_only", false);
    }

    /**
     * This setter shares the accept_video_requests key with the getter below, which reads false
     * until it is set.
     */
    public void setAutomaticallyAcceptVideoRequests(boolean accept) {
        preferences.edit().putBoolean("accept_video_requests", accept).apply();
    }

    public boolean shouldAutomaticallyAcceptVideoRequests() {
        return preferences.getBoolean("accept_video_requests", false);
    }
}
