/*
 * On a connected, paired phone the open-door button shows a dialog of door panels. Picking a panel
 * either lists its relays or, if it has only one relay, opens that relay at once. Each opening is
 * recorded by phone.standIns as panel/relay, so both openings are checked in order. Stopping the
 * VPN afterwards must make the same button report that the intercom cannot be reached.
 */
package com.bravoto.lynxed.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravoto.sdk.BravotoSDKManager;
import com.bravoto.sdk.common.BravotoApp;
import com.bravoto.sdk.vpn.strongswan.logic.VpnStateService;
import com.bravoto.start.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Job 12: the main screen lists the panels and their relays, and opens the chosen door. */
@RunWith(RobolectricTestRunner.class)
public class OpenDoorJobTest {
    @Test
    public void panelAndRelayChosenOpensTheDoor() throws Exception {
        try (Phone phone = new Phone().licensed(true).linked().paired()) {
            phone.startConnected();
            phone.screen.tap("bOpenDoor");
            assertTrue(phone.host.until(() -> phone.screen.show().contains("Door panels"), 5000));
            phone.screen.tap("Main entrance");
            assertTrue(phone.host.until(() -> phone.screen.show().contains("Gate"), 5000));
            phone.screen.tap("Gate");
            assertTrue(phone.host.until(() -> phone.screen.show().contains("Door Gate opened."), 5000));
            phone.screen.tap("OK");
            phone.host.run(300);

            phone.screen.tap("bOpenDoor");
            assertTrue(phone.host.until(() -> phone.screen.show().contains("Door panels"), 5000));
            phone.screen.tap("Garage");
            assertTrue("a single relay opens at once",
                    phone.host.until(() -> phone.screen.show().contains("Door Garage door opened."), 5000));
            // The list is in opening order: Gate first, then Garage door, joined to their panels
            // with a slash.
            assertEquals(Arrays.asList("Main entrance/Gate", "Garage/Garage door"), phone.standIns.openedDoors());
            phone.screen.tap("OK");

            // DISABLED is awaited before the tap, so the button is pressed only once the VPN is
            // known to be down.
            BravotoSDKManager.Companion.getInstance(phone.app).stopVPNConnection();
            assertTrue(phone.host.until(() -> BravotoApp.Companion.getVPNStatus() == VpnStateService.State.DISABLED, 5000));
            phone.screen.tap("bOpenDoor");
            phone.host.run(300);
            assertTrue(phone.screen.show().contains("The intercom could not be reached."));
        }
    }
}
