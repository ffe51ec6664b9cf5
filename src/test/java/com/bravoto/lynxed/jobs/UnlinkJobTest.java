/*
 * Drives the unlink flow through the UI on a licensed, linked, paired phone that starts connected.
 * A cancelled confirmation must keep the pairing. A confirmed one must bring the VPN to DISABLED,
 * clear the stored pairing, key and address, and show the link button again. Each tap is followed
 * by host.run so that the dialog and its callbacks get processed.
 */
package com.bravoto.lynxed.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.bravoto.sdk.common.BravotoApp;
import com.bravoto.sdk.util.SharedPreferencesManager;
import com.bravoto.sdk.vpn.strongswan.logic.VpnStateService.State;
import com.bravoto.start.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11: unlinking, once confirmed, stops the VPN and forgets the link. */
@RunWith(RobolectricTestRunner.class)
public class UnlinkJobTest {
    @Test
    public void confirmedUnlinkForgetsTheLink() throws Exception {
        try (Phone phone = new Phone().licensed(true).linked().paired()) {
            phone.startConnected();
            SharedPreferencesManager preferences = new SharedPreferencesManager(phone.app);
            phone.screen.tap("bUnLink");
            // Host.run steps the main looper in 10 ms slices for 300 ms, so the confirmation
            // dialog is up before its button is tapped.
            phone.host.run(300);
            phone.screen.tap("Cancel");
            phone.host.run(300);
            // Cancelling must leave the stored pairing untouched.
            assertTrue(preferences.isPaired());

            phone.screen.tap("bUnLink");
            phone.host.run(300);
            phone.screen.tap("OK");
            // until gives false after 5 s if the VPN never reports DISABLED, which fails the test.
            assertTrue(phone.host.until(() -> BravotoApp.Companion.getVPNStatus() == State.DISABLED, 5000));
            // The extra 500 ms lets work queued after the VPN stops run before the preferences are
            // read.
            phone.host.run(500);
            assertFalse(preferences.isPaired());
            assertNull(preferences.getDesKey());
            assertNull(preferences.getVivoIP());
            assertTrue(phone.screen.shows("bLink"));
        }
    }
}
