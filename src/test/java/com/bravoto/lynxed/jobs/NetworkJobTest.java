package com.bravoto.lynxed.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravoto.sdk.common.BravotoApp;
import com.bravoto.sdk.lynxed.linphone_wrapper.LinphoneManager;
import com.bravoto.sdk.lynxed.linphone_wrapper.LinphoneService;
import com.bravoto.sdk.vpn.strongswan.logic.VpnStateService.State;
import com.bravoto.start.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;

/** Job 19: the phone engine follows the network; a paired device's VPN stops when it goes and connects when it comes back. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobTest {
    @Test
    public void pairedDeviceFollowsTheNetwork() throws Exception {
        try (Phone phone = new Phone().licensed(true).linked().paired()) {
            phone.startConnected();
            assertTrue(phone.host.until(LinphoneService::isReady, 10000));
            LinphoneCore core = LinphoneManager.Companion.getInstance().getLinphoneCore();

            phone.host.network(false);
            assertTrue(phone.host.until(() -> BravotoApp.Companion.getVPNStatus() == State.DISABLED && !core.isNetworkReachable(), 5000));
            phone.host.run(2000);
            assertEquals(State.DISABLED, BravotoApp.Companion.getVPNStatus());

            phone.host.network(true);
            assertTrue(phone.host.until(() -> BravotoApp.Companion.getVPNStatus() == State.CONNECTED && core.isNetworkReachable(), 5000));
        }
    }
}
