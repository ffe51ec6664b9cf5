/*
 * Uses a connected, paired phone that has registered once, sends it to the background and has
 * phone.standIns ring it in different states. In busy mode the push is still confirmed, but
 * notification 200 does not appear. Out of busy mode, 200 appears with Answer and Hang up, and a
 * cancelled ring leaves the missed-call notification 400. Two END_CALL pushes are then handled,
 * and notification 100 must resume with the later one. Last, the Answer action of a new ring opens
 * CallActivity.
 */
package com.bravoto.lynxed.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.bravoto.lynxed.modules.call.CallActivity;
import com.bravoto.sdk.BravotoSDKManager;
import com.bravoto.sdk.common.notifications.NotificationObject;
import com.bravoto.sdk.util.SharedPreferencesManager;
import com.bravoto.start.Phone;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Job 15: the device registers for pushes, confirms each one, and in the background shows call notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {
    @Test
    public void pushesInTheBackgroundBecomeNotifications() throws Exception {
        try (Phone phone = new Phone().licensed(true).linked().paired()) {
            phone.startConnected();
            // Exactly one registration, so startConnected registers the device once and stores its
            // id.
            assertEquals(1, phone.standIns.registeredDevices());
            assertNotNull(new SharedPreferencesManager(phone.app).getDeviceId());

            phone.host.home();
            // Busy mode is on only for the first ring, whose push must still be confirmed even
            // though nothing is shown.
            new SharedPreferencesManager(phone.app).setBusyMode(true);
            String ignored = phone.standIns.ring();
            assertTrue(phone.host.until(() -> phone.standIns.isPushConfirmed(ignored), 5000));
            // The extra run after the confirmation gives a notification the chance to appear, so
            // the null check means something.
            phone.host.run(500);
            assertNull("busy: no call is shown", shadowOf(phone.app.getSystemService(NotificationManager.class)).getNotification(200));
            new SharedPreferencesManager(phone.app).setBusyMode(false);
            String push = phone.standIns.ring();
            NotificationManager notifications = phone.app.getSystemService(NotificationManager.class);
            assertTrue(phone.host.until(() -> shadowOf(notifications).getNotification(200) != null, 5000));
            assertTrue(phone.standIns.isPushConfirmed(push));
            Notification incoming = shadowOf(notifications).getNotification(200);
            assertEquals("Answer", incoming.actions[0].title.toString());
            assertEquals("Hang up", incoming.actions[1].title.toString());

            phone.standIns.cancelRing();
            assertTrue(phone.host.until(() -> shadowOf(notifications).getNotification(400) != null, 5000));
            assertEquals("You have a missed call.", shadowOf(shadowOf(notifications).getNotification(400)).getContentText());

            // Two calls end in the background: the notification resumes with the latest.
            for (String id : new String[]{"end-1", "end-2"}) {
                // Both pushes share the category and differ only in id, so the saved intent shows
                // which one the notification keeps.
                BravotoSDKManager.Companion.getInstance(phone.app).handleNotification(new RemoteMessage(
                        Map.of("push_id", id, "message", "Call ended", "extra_data", "{\"category\":\"END_CALL\"}")));
            }
            // Takes the Intent behind the content PendingIntent of notification 100 and decodes
            // the NotificationObject stored under NOTIFICATION_KEY to get its id.
            Intent resume = shadowOf(shadowOf(notifications).getNotification(100).contentIntent).getSavedIntent();
            assertEquals("end-2", NotificationObject.Companion.fromBundle(resume.getBundleExtra(NotificationObject.Companion.getNOTIFICATION_KEY())).getId());

            phone.standIns.ring();
            assertTrue(phone.host.until(() -> shadowOf(notifications).getNotification(200) != null, 5000));
            // Sending actions[0], the Answer action, does what a user's press on the notification
            // would do.
            shadowOf(notifications).getNotification(200).actions[0].actionIntent.send();
            assertTrue("answering opens the call screen", phone.host.until(() -> phone.host.top() instanceof CallActivity, 8000));
        }
    }
}
