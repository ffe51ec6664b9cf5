/*
 * Marks the agreement as accepted, starts the app, then clears the push registration and opens
 * LicenseActivity directly, so the form must fetch the push token itself. Each press of
 * validate_action_bt is followed by a check of the latest toast. The order in which fields are
 * filled therefore decides which rule is hit next: licence code, phone number, e-mail, country,
 * then network. The last press reaches the licence server, and the test checks its refusal, the
 * recorded request and that the form is usable again.
 */
package com.bravoto.lynxed.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.bravoto.lynxed.modules.license.LicenseActivity;
import com.bravoto.start.Phone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 3: the licence form is checked, sent with the push token, and the server's answer shown. */
@RunWith(RobolectricTestRunner.class)
public class LicenseActivationJobTest {
    @Test
    public void formIsCheckedAndTheRefusalShown() throws Exception {
        try (Phone phone = new Phone()) {
            // Set before start so the agreement is already taken as agreed when the licence form
            // opens.
            phone.preferences().edit().putBoolean("is_cluf_accepted", true).commit();
            phone.host.start();
            phone.host.run(1000);
            // The push registration failed: the form gets the push token itself.
            phone.preferences().edit().putBoolean("is_push_registered", false).remove("token_id").commit();
            phone.host.app.startActivity(new Intent(phone.app, LicenseActivity.class).setPackage(phone.app.getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            phone.host.run(500);

            validate(phone);
            assertEquals("Enter the licence code.", ShadowToast.getTextOfLatestToast());
            type(phone, "login_user_license_et", "LX-12345");
            type(phone, "login_user_phone_number_et", "phone");
            validate(phone);
            assertEquals("Enter a valid phone number.", ShadowToast.getTextOfLatestToast());
            // Each field is corrected only after its error toast is seen, so the next press stops
            // at the following rule. The word phone fails the phone rule, while a spaced
            // international number passes it.
            type(phone, "login_user_phone_number_et", "+34 961 234 567");
            type(phone, "login_user_email_et", "ana@");
            validate(phone);
            assertEquals("Enter a valid e-mail address.", ShadowToast.getTextOfLatestToast());
            type(phone, "login_user_email_et", "ana@example.com");
            validate(phone);
            assertEquals("Select a country.", ShadowToast.getTextOfLatestToast());
            phone.screen.tap("country_layout");
            phone.host.run(300);
            phone.screen.tap("Spain");

            // The active NetworkInfo is saved and put back after the offline check. Without that,
            // the last press would fail for lack of network instead of reaching the server.
            ConnectivityManager connectivity = phone.app.getSystemService(ConnectivityManager.class);
            android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
            shadowOf(connectivity).setActiveNetworkInfo(null);
            validate(phone);
            assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());
            shadowOf(connectivity).setActiveNetworkInfo(network);

            validate(phone);
            assertTrue(phone.host.until(() -> "License LX-12345 not found".equals(ShadowToast.getTextOfLatestToast()), 5000));
            // Index 0 is read because every earlier press is expected to stop before anything is
            // sent.
            JSONObject request = phone.standIns.licenceRequests().get(0);
            assertEquals("ES", request.getString("country"));
            // The token sent must equal the one stored under firebase_iid, which shows the form
            // fetched it after token_id was removed.
            assertEquals(phone.app.getSharedPreferences("firebase_iid", 0).getString("token", null), request.getString("push_token"));
            // After the refusal, the progress layout is hidden and the button enabled again, so
            // the user can try once more.
            assertFalse(phone.screen.shows("login_progress_layout"));
            assertTrue(phone.screen.find("validate_action_bt").isEnabled());
        }
    }

    /**
     * Taps validate and then calls host.run(300), so the caller's toast check always comes after
     * the tap.
     */
    private static void validate(Phone phone) {
        phone.screen.tap("validate_action_bt");
        phone.host.run(300);
    }

    /**
     * setText replaces the whole content, so typing a field again overwrites the rejected value.
     */
    private static void type(Phone phone, String field, String text) {
        ((EditText) phone.screen.find(field)).setText(text);
    }
}
