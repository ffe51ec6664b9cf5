/*
 * Checks rules by direct calls, with no phone. It covers how push payloads map to
 * NotificationObject categories and survive a Bundle round trip, and how old a notification may
 * be. It also covers how HTTP codes map to pair statuses, how capability tags pick a licence's
 * capability, whether two addresses share a subnet, and how video quality values and the
 * no-network case resolve.
 */
package com.bravoto.sdk

import android.net.ConnectivityManager
import com.bravoto.sdk.common.notifications.NotificationObject
import com.bravoto.sdk.license.model.PrivateLicense
import com.bravoto.sdk.lynxed.messages.PairStatusManager
import com.bravoto.sdk.model.License
import com.bravoto.sdk.util.NetworkHelper
import com.bravoto.sdk.util.SharedPreferencesManager
import com.bravoto.sdk.util.Video
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** The rules under the jobs: push categories, pair status codes, licence capabilities, networks, video qualities. */
@RunWith(RobolectricTestRunner::class)
class SdkRulesTest {
    @Test
    fun rules() {
        val now = Date()
        // Builds a push with fixed message and push_id, adding extra_data only when given, and
        // returns its category; every push shares the timestamp `now`.
        val push = { extra: String? -> NotificationObject.newInstance(mapOf("message" to "m", "push_id" to "p") +
            (if (extra == null) emptyMap() else mapOf("extra_data" to extra)), now).category }
        // "second_call" maps to SECOND_CALL, while an unknown value such as "OTHER" gives NONE, as
        // does a missing extra_data.
        assertEquals(NotificationObject.Category.SECOND_CALL, push("""{"category": "second_call"}"""))
        assertEquals(NotificationObject.Category.NONE, push("""{"category": "OTHER"}"""))
        assertEquals(NotificationObject.Category.NONE, push(null))
        try {
            // Extra data that is JSON but has no category key must throw JSONException; otherwise
            // the AssertionError fails the test.
            push("""{"no category": 1}""")
            throw AssertionError("a push without category")
        } catch (e: JSONException) {
        }
        val bundled = NotificationObject.fromBundle(NotificationObject("p", "m", NotificationObject.Category.END_CALL, now).toBundle())
        // Comparing pairs checks both category and timestamp in one assertion.
        assertEquals(NotificationObject.Category.END_CALL to now, bundled.category to bundled.getTimestamp())
        assertTrue(bundled.isValid())
        // 300000 ms is five minutes, and a notification that old is no longer valid, while one
        // made now is.
        assertFalse("five minutes old", NotificationObject("p", "m", NotificationObject.Category.INCOMING_CALL, now.time - 300000).isValid())

        assertEquals(PairStatusManager.Status.ServiceUnavailable, PairStatusManager.Status.parseStatus(503))
        assertEquals(PairStatusManager.Status.Error, PairStatusManager.Status.parseStatus(404))

        // "Video" gives VIDEO even after "audio", and "AUDIO" next to an unknown tag gives AUDIO.
        assertEquals(PrivateLicense.TypeCapability.VIDEO, license("audio", "Video").typeCapability)
        assertEquals(PrivateLicense.TypeCapability.AUDIO, license("AUDIO", "other").typeCapability)
        // A licence whose only tag is unknown still converts to an Audio licence.
        assertEquals(License.LicenseType.Audio, license("other").toLicense().capability)

        assertTrue(NetworkHelper.checkIpAddressesSameNetwork("192.168.1.10", "192.168.1.200", "255.255.255.0"))
        assertFalse(NetworkHelper.checkIpAddressesSameNetwork("192.168.1.10", "192.168.2.10", "255.255.255.0"))

        // 512 maps to MEDIUM; 300 matches no quality and gives null.
        assertEquals(BravotoSDKManager.Quality.MEDIUM, BravotoSDKManager.Quality.fromValue(512))
        assertNull(BravotoSDKManager.Quality.fromValue(300))
        // Without a network the mobile-data quality applies.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // With no active network, Video.getQuality must equal the quality stored for mobile data.
        assertEquals(BravotoSDKManager.Quality.fromValue(SharedPreferencesManager(app).getVideoQuality3G()), Video.getQuality(app))
    }

    /**
     * One capability per tag, with the tag used as both of its strings.
     */
    private fun license(vararg tags: String) = PrivateLicense(1, "n", "d",
        tags.map { com.bravoto.sdk.license.model.LicenseCapability(1, it, it) }.toTypedArray())
}
