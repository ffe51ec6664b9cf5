package com.bravoto.lynxed.jobs;

import static org.junit.Assert.assertTrue;

import com.bravoto.lynxed.modules.main.MainActivity;
import com.bravoto.sdk.common.BravotoApp;
import com.bravoto.sdk.vpn.strongswan.logic.VpnStateService;
import com.bravoto.start.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VpnJobTest {
    @Test
    public void linkStartsTheVpnAndPairs() throws Exception {
        try (Phone phone = new Phone().licensed(true).linked()) {
            MainActivity main = (MainActivity) phone.host.start();
            phone.host.run(500);
            main.startVPNConnection();
            boolean connected = phone.host.until(() -> BravotoApp.Companion.getVPNStatus() == VpnStateService.State.CONNECTED, 15000);
            assertTrue(connected);
            phone.host.run(3000);
            System.out.println(phone.screen.show());
            for (String t : new String[]{"bOpenDoor", "Main entrance", "Door"}) {
                phone.screen.tap(t);
                phone.host.run(2000);
                System.out.println(phone.screen.show());
            }
            System.out.println(phone.standIns.openedDoors());
            phone.screen.tap("OK");
            System.out.println("RING " + phone.standIns.ring());
            phone.host.run(4000);
            System.out.println(phone.screen.show());
            phone.screen.tap("Answer");
            phone.host.run(5000);
            System.out.println(phone.screen.show());
            phone.screen.tap("openDoor");
            phone.host.run(4000);
            System.out.println(phone.screen.show());
        }
    }
}
