/*
 * Drives a fresh phone to the agreement screen and later back to it from settings, in one ordered
 * test whose later steps depend on the earlier ones. The first half checks that the agreement
 * cannot be passed by cancelling or by back, and that agreeing works only after the text is
 * scrolled. The second half marks the phone licensed and reopens the screen from
 * ConfigurationActivity, where it is shown only for reading.
 */
package com.bravoto.lynxed.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bravoto.lynxed.modules.cluf.ClufActivity;
import com.bravoto.lynxed.modules.configuration.ConfigurationActivity;
import com.bravoto.lynxed.modules.license.LicenseActivity;
import com.bravoto.sdk.BravotoSDKManager;
import com.bravoto.start.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the licence agreement must be agreed to on first use, and can be read again from settings. */
@RunWith(RobolectricTestRunner.class)
public class ClufJobTest {
    @Test
    public void firstUseNeedsTheAgreementScrolledToTheEnd() throws Exception {
        try (Phone phone = new Phone()) {
            phone.host.start();
            phone.screen.tap("changeLicenseCode");
            phone.host.run(300);
            phone.screen.tap("Change");
            phone.host.run(500);
            assertTrue(phone.host.top() instanceof ClufActivity);
            // Agree starts disabled because the web view has not been scrolled yet; the scroll
            // further down is what enables it.
            assertFalse(phone.screen.find("agreeButton").isEnabled());
            phone.screen.tap("cancelButton");
            phone.host.run(300);
            assertTrue(phone.screen.show().contains("You must agree to the licence agreement"));
            phone.screen.tap("OK");
            phone.host.back();
            // The refusal dialog is dismissed before back is pressed, so the check is on the
            // screen itself and not on the dialog.
            assertTrue("back cannot skip it", phone.host.top() instanceof ClufActivity);

            // A scroll far larger than the page counts as reading to the end. Only after it is the
            // agree tap expected to open LicenseActivity and set the accepted flag read through
            // BravotoSDKManager.
            phone.screen.find("webView").scrollBy(0, 10000);
            phone.screen.tap("agreeButton");
            phone.host.run(500);
            assertTrue(phone.host.top() instanceof LicenseActivity);
            assertTrue(BravotoSDKManager.Companion.getInstance(phone.app).isClufAccepted());

            phone.licensed(true);
            // The context here is the application and not an activity, so Android requires
            // FLAG_ACTIVITY_NEW_TASK to start ConfigurationActivity.
            phone.host.app.startActivity(new Intent(phone.app, ConfigurationActivity.class).setPackage(phone.app.getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            phone.host.run(500);
            phone.screen.tap("show_cluf_layout");
            phone.host.run(500);
            assertTrue(phone.host.top() instanceof ClufActivity);
            // Opened from settings, the screen has no bottom_layout, so no agree or cancel is
            // offered, and back returns straight to ConfigurationActivity.
            assertFalse(phone.screen.shows("bottom_layout"));
            phone.host.back();
            assertTrue(phone.host.top() instanceof ConfigurationActivity);
        }
    }
}
