/*
 * Runs the VPN setup of a linked phone in three rounds on the same MainActivity, calling
 * startVPNConnection again for each. In the first the user closes the key chooser, in the second
 * the user refuses consent, and in the third the user picks the key and agrees. After the last
 * round the VPN connects, the profile id and key flag are stored and the phone becomes paired. It
 * then checks that leaving the app drops the VPN to DISABLED and that coming back reconnects it.
 */
package com.bravoto.lynxed.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.bravoto.lynxed.modules.main.MainActivity;
import com.bravoto.sdk.common.BravotoApp;
import com.bravoto.sdk.util.SharedPreferencesManager;
import com.bravoto.sdk.vpn.strongswan.logic.VpnStateService.State;
import com.bravoto.start.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** Job 9: after linking, the VPN's certificates and profile are set up and, once the user agrees, it connects; it follows the app's foreground. */
@RunWith(RobolectricTestRunner.class)
public class VpnJobTest {
    @Test
    public void linkedDeviceConnectsWithConsentAndFollowsTheForeground() throws Exception {
        try (Phone phone = new Phone().licensed(true).linked()) {
            // host.start launches the launcher activity and returns the top one; the cast fails if
            // that is not MainActivity.
            MainActivity main = (MainActivity) phone.host.start();
            phone.host.run(500);
            // The certificates are installed, then the user closes the key chooser: the screen is let go.
            phone.host.closesKeyChooser = true;
            main.startVPNConnection();
            // With closesKeyChooser set, the chooser answers a null alias on its own thread, and
            // the sign that this attempt ended is the latest wake lock being released.
            // getLatestWakeLock is null until something acquires a lock, so the null check keeps
            // the condition false until then.
            assertTrue(phone.host.until(() -> ShadowPowerManager.getLatestWakeLock() != null && !ShadowPowerManager.getLatestWakeLock().isHeld(), 15000));
            phone.host.closesKeyChooser = false;
            main.startVPNConnection();
            // askingVpnConsent turns true once an activity opens the vpndialogs screen and the
            // Host records it.
            assertTrue(phone.host.until(phone.host::askingVpnConsent, 15000));
            // Refusing delivers RESULT_CANCELED to the asking activity, and the VPN must then stay
            // DISABLED.
            phone.host.answerVpnConsent(false);
            phone.host.run(2000);
            assertEquals(State.DISABLED, BravotoApp.Companion.getVPNStatus());
            SharedPreferencesManager preferences = new SharedPreferencesManager(phone.app);

            // The user picks the key again, and agrees this time.
            preferences.setPrivateKeySelected(false);
            // With the stored flag reset, this attempt goes through the key chooser again, which
            // now returns the first installed key.
            main.startVPNConnection();
            assertTrue(phone.host.until(phone.host::askingVpnConsent, 15000));
            // Agreeing also clears the prepare result, so later connects, such as after comeBack,
            // are not asked again.
            phone.host.answerVpnConsent(true);
            assertTrue(phone.host.until(() -> BravotoApp.Companion.getVPNStatus() == State.CONNECTED, 15000));
            // A profile id above zero shows a VPN profile was saved.
            assertTrue(preferences.getVpnProfileId() > 0);
            assertTrue(preferences.isPrivateKeySelected());
            assertTrue(phone.host.until(preferences::isPaired, 5000));
            phone.host.run(500);
            assertTrue(phone.screen.shows("linkedStateBtnCon"));

            // home pauses and stops the top activity and runs for 1 s; comeBack restarts and
            // resumes it and runs for 500 ms.
            phone.host.home();
            assertTrue(phone.host.until(() -> BravotoApp.Companion.getVPNStatus() == State.DISABLED, 5000));
            phone.host.comeBack();
            assertTrue(phone.host.until(() -> BravotoApp.Companion.getVPNStatus() == State.CONNECTED, 5000));
        }
    }
}
