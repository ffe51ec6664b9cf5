/*
 * Starts a licensed, linked and paired phone already connected and has phone.standIns ring it
 * twice. The first call is declined and the second is cancelled by the caller. Each leg waits for
 * CallActivity or MainActivity to be on top before the next step, so the two rings never overlap.
 */
package com.bravoto.lynxed.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.bravoto.lynxed.modules.call.CallActivity;
import com.bravoto.lynxed.modules.main.MainActivity;
import com.bravoto.start.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 16: a panel's call shows the caller's picture (video licence); declining or the caller leaving closes it. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallJobTest {
    @Test
    public void incomingCallScreen() throws Exception {
        try (Phone phone = new Phone().licensed(true).linked().paired()) {
            phone.startConnected();
            phone.standIns.ring();
            assertTrue(phone.host.until(() -> phone.host.top() instanceof CallActivity, 5000));
            assertTrue("the panel's picture", phone.host.until(() -> phone.screen.shows("callerImage"), 8000));
            assertFalse(phone.screen.shows("call"));

            phone.screen.tap("Decline");
            assertTrue(phone.host.until(() -> phone.host.top() instanceof MainActivity, 5000));
            // The extra run after reaching MainActivity checks that the declined call does not
            // bring CallActivity back.
            phone.host.run(1000);
            assertFalse("the panel stopped ringing here", phone.host.top() instanceof CallActivity);

            phone.standIns.ring();
            assertTrue(phone.host.until(() -> phone.host.top() instanceof CallActivity, 5000));
            phone.standIns.cancelRing();
            assertTrue("the caller left", phone.host.until(() -> phone.host.top() instanceof MainActivity, 5000));
        }
    }
}
