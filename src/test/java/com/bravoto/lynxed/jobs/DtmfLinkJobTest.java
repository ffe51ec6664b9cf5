/*
 * Goes from the main screen's link button to ILoftActivity, grants the permissions and plays tones
 * with Dtmf. It first plays an unreadable code to reach the retry button, then the pairing tones
 * from phone.standIns. The phone is licensed but the server refuses the installation, so the run
 * ends on that refusal toast with MainActivity on top.
 */
package com.bravoto.lynxed.jobs;

import static org.junit.Assert.assertTrue;

import com.bravoto.lynxed.modules.ILoft.ILoftActivity;
import com.bravoto.lynxed.modules.main.MainActivity;
import com.bravoto.start.Dtmf;
import com.bravoto.start.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 8: the router's DTMF tones give the pairing URL, and the link goes on as with a QR code. */
@RunWith(RobolectricTestRunner.class)
public class DtmfLinkJobTest {
    @Test
    public void tonesGiveThePairingUrl() throws Exception {
        try (Phone phone = new Phone().licensed(true)) {
            phone.host.start();
            phone.screen.tap("bLink");
            phone.host.run(300);
            phone.screen.tap("iloft_bt");
            phone.host.run(300);
            assertTrue(phone.host.top() instanceof ILoftActivity);
            phone.screen.tap("OK");
            phone.host.run(300);
            phone.screen.answerPermissions(true);
            // The flow does not accept this code, so the retry button must appear within the 15000
            // limit given to until.
            Dtmf.play("*1234*");
            assertTrue("a code it cannot read", phone.host.until(() -> phone.screen.shows("retry_action_bt"), 15000));
            phone.screen.tap("retry_action_bt");
            phone.host.run(300);
            Dtmf.play(phone.standIns.pairingDtmf());

            // Built from installationId() so the toast can be compared with equals and not just
            // contains.
            String refusal = "License not found for installation " + phone.standIns.installationId();
            assertTrue(phone.host.until(() -> refusal.equals(ShadowToast.getTextOfLatestToast()), 30000));
            assertTrue(phone.host.top() instanceof MainActivity);
        }
    }
}
