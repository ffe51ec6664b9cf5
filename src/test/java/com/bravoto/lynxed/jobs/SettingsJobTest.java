/*
 * Opens ConfigurationActivity from a connected phone, checks the licence rows, changes several
 * controls and reads back what SharedPreferencesManager stored. The data-change row must start a
 * chooser that wraps an e-mail intent, which the host records in systemScreens. Back on
 * MainActivity, .linphonerc must carry the echo options. LynxedPreferences.load then rewrites the
 * file under a Spanish locale, and a second load with .linphonerc_cfg blocked must leave it
 * unchanged. Last, the licence row leads through a dialog to LicenseActivity.
 */
package com.bravoto.lynxed.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravoto.lynxed.modules.configuration.ConfigurationActivity;
import com.bravoto.lynxed.modules.license.LicenseActivity;
import com.bravoto.lynxed.modules.main.MainActivity;
import com.bravoto.sdk.lynxed.settings.LynxedPreferences;
import com.bravoto.sdk.util.SharedPreferencesManager;
import com.bravoto.start.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

/** Job 13: the settings are stored and reach the phone engine; they show the licence and lead to its change. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    @Test
    public void settingsAreStoredAndApplied() throws Exception {
        try (Phone phone = new Phone().licensed(true).linked().paired()) {
            phone.startConnected();
            phone.screen.tap("settingsBtn");
            phone.host.run(500);
            assertTrue(phone.host.top() instanceof ConfigurationActivity);
            assertEquals("Licence validated", text(phone, "validate_tw"));
            assertTrue(text(phone, "validate_until_tw").startsWith("Valid until "));

            phone.screen.tap("pushtotalk_layout");
            phone.screen.tap("busy_switch");
            ((EditText) phone.screen.find("device_name_tw")).setText("Kitchen");
            ((SeekBar) phone.screen.find("micro_handsfree_sb")).setProgress(15);
            ((SeekBar) phone.screen.find("video_handsfree_sb")).setProgress(1);
            phone.screen.tap("ecocancelcb");
            ((SeekBar) phone.screen.find("ecodelay_sb")).setProgress(4);
            phone.host.run(300);
            // Seek bar progress is not stored as is. The test expects progress 15 to be stored as
            // 5 for the hands-free microphone, and progress 1 to give video quality 256 and the
            // label Low.
            assertEquals("Low", text(phone, "value_hf_tw"));
            SharedPreferencesManager preferences = new SharedPreferencesManager(phone.app);
            assertTrue(preferences.isPushToTalk());
            assertTrue(preferences.isBusyMode());
            assertEquals("Kitchen", preferences.getDeviceName());
            assertEquals(5f, preferences.getMicroHandsFree(), 0f);
            assertEquals(256, preferences.getVideoQualityWifi());

            phone.screen.tap("change_data_layout");
            phone.host.run(300);
            // The chooser is found in systemScreens by its action; get() throws and fails the test
            // if none was started.
            Intent chooser = phone.host.systemScreens.stream().filter(i -> Intent.ACTION_CHOOSER.equals(i.getAction())).findFirst().get();
            // The e-mail intent sits inside the chooser under EXTRA_INTENT, and only its first
            // recipient is checked.
            Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("privacidad@acme.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

            phone.host.back();
            assertTrue(phone.host.top() instanceof MainActivity);
            // The phone engine restarts with the new settings.
            assertTrue(phone.host.until(() -> com.bravoto.sdk.lynxed.linphone_wrapper.LinphoneService.isReady(), 5000));
            String config = config(phone);
            // The whole config text is the assertion message, so a failure prints the file.
            assertTrue(config, config.contains("echocancellation=1"));
            assertTrue(config, config.contains("ec_delay=200"));
            // The engine's file rewritten from the settings on a phone in Spanish, then a rewrite that fails.
            Locale.setDefault(new Locale("es", "ES"));
            LynxedPreferences.Companion.load(phone.app);
            config = config(phone);
            assertTrue(config, config.contains("ng_thres=0.005"));
            // A directory in the place of .linphonerc_cfg makes writing that path fail; the next
            // load must leave .linphonerc as it was.
            assertTrue(new File(phone.app.getFilesDir(), ".linphonerc_cfg").mkdir());
            LynxedPreferences.Companion.load(phone.app);
            assertEquals("a failed rewrite keeps the settings", config, config(phone));

            phone.screen.tap("settingsBtn");
            phone.host.run(500);
            phone.screen.tap("validate_iv_layout");
            phone.host.run(300);
            phone.screen.tap("OK");
            phone.host.run(500);
            assertTrue(phone.host.top() instanceof LicenseActivity);
        }
    }

    /**
     * Reads the whole .linphonerc file as text, decoded with the platform default charset.
     */
    private static String config(Phone phone) throws Exception {
        return new String(Files.readAllBytes(new File(phone.app.getFilesDir(), ".linphonerc").toPath()));
    }

    /**
     * Casts the view found by id to TextView, so it may be called only for text views.
     */
    private static String text(Phone phone, String id) {
        return ((TextView) phone.screen.find(id)).getText().toString();
    }
}
