/*
 * Scans the router's pairing URL from the main screen twice, first with no active network and then
 * with it restored, and checks what the download left behind. The licence check sent while reading
 * the pairing file carries the building and apartment from that file. The server refuses, so the
 * phone stays unpaired and getDesKey stays null, although the P12 file is still written.
 */
package com.bravoto.lynxed.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bravoto.sdk.util.SharedPreferencesManager;
import com.bravoto.start.Phone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 7: the router's QR code gives the pairing file, which is read and its licence checked. */
@RunWith(RobolectricTestRunner.class)
public class LinkJobTest {
    @Test
    public void qrCodeDownloadsAndReadsThePairingFile() throws Exception {
        try (Phone phone = new Phone().licensed(true)) {
            phone.host.start();
            // A leftover file in the unzip directory is created before scanning; it must be gone
            // afterwards, so only the newly downloaded pairing file is read.
            File stale = new File(phone.app.getDir("unzip", Context.MODE_PRIVATE), "earlier.xml");
            assertTrue(stale.createNewFile());
            ConnectivityManager connectivity = phone.app.getSystemService(ConnectivityManager.class);
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            // The offline scan must stop at the network toast. The saved NetworkInfo is then put
            // back so the second scan can download.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            scan(phone);
            assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());
            shadowOf(connectivity).setActiveNetworkInfo(network);
            scan(phone);

            String refusal = "License not found for installation " + phone.standIns.installationId();
            assertTrue(phone.host.until(() -> refusal.equals(ShadowToast.getTextOfLatestToast()), 8000));
            JSONObject check = phone.standIns.licenceRequests().get(0);
            assertEquals("A", check.getString("building"));
            assertEquals("1A", check.getString("apartment_number"));
            assertTrue(check.getBoolean("pairing"));
            SharedPreferencesManager preferences = new SharedPreferencesManager(phone.app);
            // The P12 path is read from preferences and must point to an existing file even though
            // the licence was refused.
            assertTrue(new File(preferences.getP12Path()).isFile());
            assertFalse("only the new pairing file is read", stale.exists());
            assertFalse("nothing linked without the licence", preferences.isPaired());
            assertEquals(null, preferences.getDesKey());
        }
    }

    /**
     * Opens the link menu and the scanner, and grants the camera only if it is not already granted
     * (0 is PERMISSION_GRANTED). The second call finds the permission left from the first.
     */
    private static void scan(Phone phone) throws Exception {
        phone.screen.tap("bLink");
        phone.host.run(300);
        phone.screen.tap("vivo_bt");
        phone.host.run(300);
        if (phone.host.top().checkSelfPermission(android.Manifest.permission.CAMERA) != 0) phone.screen.answerPermissions(true);
        phone.host.run(500);
        phone.screen.scan(phone.standIns.pairingUrl());
        phone.host.run(300);
    }
}
