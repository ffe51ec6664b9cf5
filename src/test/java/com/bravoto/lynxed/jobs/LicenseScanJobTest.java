/*
 * Opens LicenseActivity on a phone that has agreed but has no licence, and taps scanqr twice. The
 * first time the camera permission is refused and a toast is expected. The second time it is
 * granted, and VivoActivity scans a licence code that comes back into the form. The form's menu
 * then opens LicenseInfoActivity, whose button returns to LicenseActivity.
 */
package com.bravoto.lynxed.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.bravoto.lynxed.modules.license.LicenseActivity;
import com.bravoto.lynxed.modules.license.info.LicenseInfoActivity;
import com.bravoto.lynxed.modules.vivo.VivoActivity;
import com.bravoto.start.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 and 6: a licence QR code fills the licence field; the menu shows the licence info. */
@RunWith(RobolectricTestRunner.class)
public class LicenseScanJobTest {
    @Test
    public void qrCodeFillsTheLicenceField() throws Exception {
        try (Phone phone = new Phone()) {
            phone.preferences().edit().putBoolean("is_cluf_accepted", true).commit();
            phone.host.start();
            phone.host.app.startActivity(new Intent(phone.app, LicenseActivity.class).setPackage(phone.app.getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            phone.host.run(500);

            phone.screen.tap("scanqr");
            phone.host.run(300);
            // Refusing must not open the scanner; only the denial toast is expected, and the next
            // tap asks again.
            phone.screen.answerPermissions(false);
            phone.host.run(300);
            assertEquals("Camera access denied.", ShadowToast.getTextOfLatestToast());

            phone.screen.tap("scanqr");
            phone.host.run(300);
            phone.screen.answerPermissions(true);
            phone.host.run(500);
            assertTrue(phone.host.top() instanceof VivoActivity);
            // The scanned text must reach login_user_license_et unchanged once the phone is back
            // on the form.
            phone.screen.scan("LX-99999");
            phone.host.run(500);
            assertEquals("LX-99999", ((EditText) phone.screen.find("login_user_license_et")).getText().toString());

            phone.screen.menu("About the licence");
            phone.host.run(500);
            assertTrue(phone.host.top() instanceof LicenseInfoActivity);
            phone.screen.tap("license_info_action_bt");
            phone.host.run(300);
            assertTrue(phone.host.top() instanceof LicenseActivity);
        }
    }
}
