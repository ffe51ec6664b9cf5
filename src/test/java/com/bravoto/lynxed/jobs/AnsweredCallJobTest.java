package com.bravoto.lynxed.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.bravoto.lynxed.modules.call.CallActivity;
import com.bravoto.lynxed.modules.main.MainActivity;
import com.bravoto.start.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** Job 17: an answered call streams, counts its time, opens doors, mutes, goes hands-free, changes video quality, hangs up. */
@RunWith(RobolectricTestRunner.class)
public class AnsweredCallJobTest {
    @Test
    public void answeredCallControls() throws Exception {
        // try-with-resources closes the Phone even when an assertion fails.
        try (Phone phone = new Phone().licensed(true).linked().paired()) {
            phone.startConnected();
            phone.standIns.ring();
            assertTrue(phone.host.until(() -> phone.host.top() instanceof CallActivity, 5000));
            phone.screen.tap("Answer");
            // "#timeCall 00:0" matches only the first ten seconds of the timer, so it proves the
            // call is counting soon after the answer. The 8000 ms wait allows for the panel
            // placing the call to the device.
            assertTrue(phone.host.until(() -> phone.screen.show().contains("#timeCall 00:0"), 8000));
            assertEquals("Panel", ((TextView) phone.screen.find("caller_name_tw")).getText().toString());
            LinphoneCore core = LinphoneCore.running();
            // This passes only when answerCall found the VIDEO capability in the licence and the
            // panel's call also offered video. manageCall enables video only when both hold.
            assertTrue(core.getCurrentCall().getCurrentParams().getVideoEnabled());

            phone.screen.tap("openDoor");
            assertTrue(phone.host.until(() -> phone.screen.show().contains("Gate"), 5000));
            phone.screen.tap("Door");
            assertTrue(phone.host.until(() -> phone.screen.show().contains("Door Door opened."), 5000));
            // Exactly one door, written as panel/door, must have been opened.
            assertEquals(Collections.singletonList("Main entrance/Door"), phone.standIns.openedDoors());
            phone.screen.tap("OK");

            phone.screen.tap("microphoneButton");
            // Gives the tap 200 ms of host time before the engine state is read.
            phone.host.run(200);
            assertTrue(core.isMicMuted());
            phone.screen.tap("headsetSpeakerButton");
            phone.host.run(200);
            assertTrue(core.isSpeakerEnabled());
            int bandwidth = core.getDownloadBandwidth();
            phone.screen.tap("btnVideo");
            phone.host.run(200);
            // Only a change in download bandwidth is checked, not any particular value.
            assertFalse(bandwidth == core.getDownloadBandwidth());

            phone.host.run(3000);
            phone.screen.tap("Hang up");
            assertTrue(phone.host.until(() -> phone.host.top() instanceof MainActivity, 5000));
            // Reaching MainActivity alone does not prove the engine dropped the call, so the call
            // count is checked as well.
            assertTrue("the call ended", phone.host.until(() -> core.getCallsNb() == 0, 3000));

            // The call ends as the door is tapped: the wait for its doors goes away.
            phone.standIns.ring();
            assertTrue(phone.host.until(() -> phone.host.top() instanceof CallActivity, 5000));
            phone.screen.tap("Answer");
            assertTrue(phone.host.until(() -> phone.screen.show().contains("#timeCall 00:0"), 8000));
            // The call ends on the engine side before the door button is tapped.
            core.terminateCall(core.getCurrentCall());
            phone.screen.tap("openDoor");
            phone.host.run(1000);
            // After a second of host time, the latest dialog must not be showing, so no wait for
            // the door list stays on screen.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
