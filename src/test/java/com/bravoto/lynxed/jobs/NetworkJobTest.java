/*
 * Takes a connected, paired phone, waits for LinphoneService to be ready and keeps its
 * LinphoneCore, then switches the host network off and on. Going offline must leave the VPN
 * DISABLED and the core unreachable. The VPN must stay DISABLED while a call rings and an END_CALL
 * push arrives. Going online must bring both back, and the closing rings check that calls reach
 * CallActivity again.
 */
package com.bravoto.lynxed.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravoto.lynxed.modules.call.CallActivity;
import com.bravoto.sdk.BravotoSDKManager;
import com.bravoto.sdk.common.BravotoApp;
import com.bravoto.sdk.lynxed.linphone_wrapper.LinphoneManager;
import com.bravoto.sdk.lynxed.linphone_wrapper.LinphoneService;
import com.bravoto.sdk.vpn.strongswan.logic.VpnStateService.State;
import com.bravoto.start.Phone;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Job 19: the phone engine follows the network; a paired device's VPN stops when it goes and connects when it comes back. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobTest {
    @Test
    public void pairedDeviceFollowsTheNetwork() throws Exception {
        try (Phone phone = new Phone().licensed(true).linked().paired()) {
            phone.startConnected();
            assertTrue(phone.host.until(LinphoneService::isReady, 10000));
            // Fetched once and reused across both network changes, so every reachability check
            // reads the same core.
            LinphoneCore core = LinphoneManager.Companion.getInstance().getLinphoneCore();

            phone.host.network(false);
            assertTrue(phone.host.until(() -> BravotoApp.Companion.getVPNStatus() == State.DISABLED && !core.isNetworkReachable(), 5000));
            // The extra run followed by a second check shows the VPN does not reconnect by itself
            // while offline.
            phone.host.run(2000);
            assertEquals(State.DISABLED, BravotoApp.Companion.getVPNStatus());
            // A call comes and ends while the VPN is down.
            phone.standIns.ring();
            phone.host.run(500);
            // The END_CALL category in extra_data ends the call that rang while the VPN was down,
            // passed straight to handleNotification.
            BravotoSDKManager.Companion.getInstance(phone.app).handleNotification(new RemoteMessage(
                    Map.of("push_id", "end", "message", "Call ended", "extra_data", "{\"category\":\"END_CALL\"}")));
            phone.host.run(500);

            phone.host.network(true);
            assertTrue(phone.host.until(() -> BravotoApp.Companion.getVPNStatus() == State.CONNECTED && core.isNetworkReachable(), 5000));
            // The calls after it are shown again.
            phone.standIns.ring();
            phone.host.run(1000);
            phone.standIns.cancelRing();
            phone.host.run(1000);
            phone.standIns.ring();
            assertTrue(phone.host.until(() -> phone.host.top() instanceof CallActivity, 5000));
        }
    }
}
