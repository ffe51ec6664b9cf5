/*
 * Answers a first ring on a connected phone, keeps the LinphoneCall that is current, then rings
 * twice more during it. Cancelling the first extra call must leave the same call current.
 * Answering the second must make a different call current and in StreamsRunning, with CallActivity
 * on top and its timer running again.
 */
package com.bravoto.lynxed.jobs;

import static org.junit.Assert.assertTrue;

import com.bravoto.lynxed.modules.call.CallActivity;
import com.bravoto.start.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;

/** Job 18: a second call during a call can be declined, or taken in place of the first. */
@RunWith(RobolectricTestRunner.class)
public class SecondCallJobTest {
    @Test
    public void secondCallIsDeclinedOrTaken() throws Exception {
        try (Phone phone = new Phone().licensed(true).linked().paired()) {
            phone.startConnected();
            phone.standIns.ring();
            assertTrue(phone.host.until(() -> phone.host.top() instanceof CallActivity, 5000));
            phone.screen.tap("Answer");
            // The timer text beginning 00:0 shows the call was answered; the first call is
            // captured only after that.
            assertTrue(phone.host.until(() -> phone.screen.show().contains("#timeCall 00:0"), 8000));
            LinphoneCall first = LinphoneCore.running().getCurrentCall();

            phone.standIns.ring();
            assertTrue(phone.host.until(() -> phone.screen.show().contains("Another panel is calling."), 5000));
            phone.screen.tap("Cancel");
            phone.host.run(1000);
            // Reference equality: the current call must be the very same object, not just an equal
            // one.
            assertTrue(first == LinphoneCore.running().getCurrentCall());

            phone.standIns.ring();
            assertTrue(phone.host.until(() -> phone.screen.show().contains("Another panel is calling."), 5000));
            phone.screen.tap("Answer");
            assertTrue("the second call replaces the first", phone.host.until(() -> {
                LinphoneCall current = LinphoneCore.running().getCurrentCall();
                return current != null && current != first && current.getState() == LinphoneCall.State.StreamsRunning;
            }, 8000));
            assertTrue(phone.host.top() instanceof CallActivity);
            assertTrue(phone.host.until(() -> phone.screen.show().contains("#timeCall 00:0"), 5000));
        }
    }
}
