/*
 * Starts a licensed, linked and paired phone with plain start, not startConnected, and checks the
 * main layout it lands on. The linked layout, with the licence code and the settings button, must
 * show instead of the unlinked one. The connected VPN button must also appear while the
 * disconnected one stays hidden.
 */
package com.bravoto.lynxed.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.bravoto.start.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: a linked device starts on the linked main screen, with its licence code and the VPN state. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobTest {
    @Test
    public void linkedStartShowsLicenceAndVpnState() throws Exception {
        try (Phone phone = new Phone().licensed(true).linked().paired()) {
            phone.host.start();
            phone.host.run(300);
            assertTrue(phone.screen.shows("main_linked_container_layout"));
            assertFalse(phone.screen.shows("main_container_layout"));
            assertEquals("LX-12345", ((TextView) phone.screen.find("licenseCode")).getText().toString());
            assertEquals("Change licence", ((TextView) phone.screen.find("changeLicenseCode")).getText().toString());
            // The connected state comes later than the layout, so it is polled with until up to
            // 20000 and not checked at once.
            assertTrue(phone.host.until(() -> phone.screen.shows("linkedStateBtnCon"), 20000));
            assertFalse(phone.screen.shows("linkedStateBtnDis"));
            assertTrue(phone.screen.shows("settingsBtn"));
        }
    }
}
