package com.bravoto.lynxed.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.bravoto.lynxed.modules.license.LicenseActivity;
import com.bravoto.lynxed.modules.main.MainActivity;
import com.bravoto.sdk.BravotoSDKManager;
import com.bravoto.sdk.license.model.VerifyError;
import com.bravoto.start.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 14: an expired licence drops to the unlinked screen; one the server does not find leads to the licence form. */
@RunWith(RobolectricTestRunner.class)
public class LicenseErrorJobTest {
    @Test
    public void licenceErrorsShowTheirDialogs() throws Exception {
        try (Phone phone = new Phone().licensed(true).linked().paired()) {
            MainActivity main = (MainActivity) phone.startConnected();
            BravotoSDKManager.Companion.sendBroadcastWithLicenseVerifyError(main,
                    new VerifyError(VerifyError.ErrorType.Expired, "License expired"));
            phone.host.run(300);
            assertTrue(phone.screen.show().contains("Your licence has expired."));
            phone.screen.tap("OK");
            phone.host.run(300);
            assertTrue(phone.screen.shows("main_container_layout"));

            // Settings without a licence code ask the licence server first; it does not know the licence.
            phone.preferences().edit().remove("license_code").commit();
            main.setPairedContentView();
            phone.screen.tap("settingsBtn");
            assertTrue(phone.host.until(() -> phone.screen.show().contains("Your licence was not found."), 5000));
            phone.screen.tap("OK");
            phone.host.run(500);
            assertTrue(phone.host.top() instanceof LicenseActivity);
            phone.host.back();
            assertEquals("the main screen is gone", null, phone.host.top());
        }
    }
}
