/*
 * Starts a licensed, linked but not yet paired phone, answers the VPN prompt and starts the VPN
 * from the top activity, then waits until preferences report paired. It checks that the device
 * model was registered and that no log line holds the password. It then runs KeepAliveTask
 * directly while the engine settings cannot be rewritten. Finally the model is unpaired, and going
 * home and coming back must leave preferences unpaired, the VPN DISABLED and the link button
 * shown.
 */
package com.bravoto.lynxed.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.bravoto.sdk.common.BravotoApp;
import com.bravoto.sdk.linphone.KeepAliveTask;
import com.bravoto.sdk.util.SharedPreferencesManager;
import com.bravoto.sdk.vpn.strongswan.logic.VpnStateService.State;
import com.bravoto.start.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/** Job 10: the linked device pairs with the gateway; when the gateway's keep-alive says NotPaired it is unlinked. */
@RunWith(RobolectricTestRunner.class)
public class PairingJobTest {
    @Test
    public void keepAliveNotPairedUnlinks() throws Exception {
        try (Phone phone = new Phone().licensed(true).linked()) {
            // Called before start so the VPN prompt is already answered when startVPNConnection
            // runs.
            phone.host.agreeToVpn();
            phone.host.start();
            phone.host.run(500);
            ((com.bravoto.sdk.common.BravotoVPNActivity) phone.host.top()).startVPNConnection();
            SharedPreferencesManager preferences = new SharedPreferencesManager(phone.app);
            assertTrue(phone.host.until(preferences::isPaired, 20000));
            assertEquals(Build.MODEL, phone.standIns.pairedDevices().get(0));
            assertTrue("no credentials in the log", ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(phone.standIns.password())));

            // A new VPN address whose rewrite of the engine's settings fails: the settings stay.
            Path config = new File(phone.app.getFilesDir(), ".linphonerc").toPath();
            byte[] settings = Files.readAllBytes(config);
            // A directory in the place of .linphonerc_temp makes the rewrite fail, so the test can
            // check that .linphonerc keeps its bytes.
            File temp = new File(phone.app.getFilesDir(), ".linphonerc_temp");
            assertTrue(temp.mkdir());
            // Clearing the stored VPN address makes the keep-alive see a new address and attempt
            // the rewrite.
            preferences.setVpnIp(null);
            new KeepAliveTask(phone.app).run();
            assertArrayEquals(settings, Files.readAllBytes(config));
            // delete succeeds only on an empty directory, so this also shows nothing was written
            // into it, and it clears the way for later rewrites.
            assertTrue(temp.delete());

            phone.standIns.unpair(Build.MODEL);
            phone.host.home();
            phone.host.comeBack();
            assertTrue(phone.host.until(() -> !preferences.isPaired(), 10000));
            assertTrue(phone.host.until(() -> BravotoApp.Companion.getVPNStatus() == State.DISABLED, 5000));
            phone.host.run(500);
            assertTrue(phone.screen.shows("bLink"));
            assertFalse(phone.screen.shows("linkedStateBtnCon"));
        }
    }
}
