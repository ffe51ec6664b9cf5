/*
 * Exercises BravotoSDKManager's call-control methods. With no installation the config download
 * fails with NoInstallationIdException and no blocks are known. After licensing and linking, the
 * download, PMU, group join, group dial and refusal calls each report back through their
 * callbacks, and the video-device call reaches the server. One shared `result` carries every
 * callback's answer, so each step waits for its own distinct value. The test ends by checking the
 * order of the first requests the server saw.
 */
package com.bravoto.sdk

import com.bravoto.start.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The SDK's call-control calls: configuration, blocks and homes, PMU and group calls, refusal, video device. */
@RunWith(RobolectricTestRunner::class)
class CallControlApiTest {
    @Test
    fun callControlCalls() {
        Phone().use { phone ->
            phone.host.start()
            val sdk = BravotoSDKManager.getInstance(phone.app)
            var result: Any? = null

            // The error callback receives the failure, so `result` holds an Error here.
            sdk.startDownloadingConfig({ result = "done" }, { result = it })
            // The as? cast yields null for anything that is not an Error, and the assertion then
            // fails.
            assertTrue("no installation", (result as? Error)?.cause is NoInstallationIdException)
            assertNull(sdk.requestBlocks())

            phone.licensed(true).linked()
            sdk.startDownloadingConfig({ result = "done" }, { result = it })
            // until keeps stepping the Host until the lambda holds, or gives false after 5 s.
            assertTrue(phone.host.until({ result == "done" }, 5000))
            assertEquals("A", sdk.requestBlocks()?.name)
            // The downloaded configuration must give block "A" and four panels.
            assertEquals(4u, sdk.requestNumberOfPanels())

            sdk.callPMU({ result = "pmu" }, { result = it })
            assertTrue(phone.host.until({ result == "pmu" }, 5000))
            sdk.joinGroupCall("sip:group@127.0.0.1", { result = "joined" })
            assertTrue(phone.host.until({ result == "joined" }, 5000))
            sdk.dialGroup("sip:group@127.0.0.1", { result = it })
            assertTrue(phone.host.until({ result is CallInfo }, 5000))
            // The linphone id from the dial's CallInfo, made unsigned, must equal what
            // requestIdToJoinGroup reports.
            assertEquals((result as CallInfo).linphoneId.toUInt(), sdk.requestIdToJoinGroup())
            sdk.refuseCall({ result = "refused" })
            assertTrue(phone.host.until({ result == "refused" }, 5000))
            sdk.startVideoDevice()
            // The video-device start is only seen on the server side, as a POST in the recorded
            // requests.
            assertTrue(phone.host.until({ "POST /devices/video/start/" in phone.standIns.callControlRequests() }, 5000))
            val blocks = "GET /installations/${phone.standIns.installationId()}/blocks/"
            // The first three requests must be two blocks GETs and then the PMU POST: the download
            // after linking, then the download callPMU makes before posting.
            assertEquals("the PMU call downloads the configuration first", listOf(blocks, blocks, "POST /calls/pmu/"),
                phone.standIns.callControlRequests().subList(0, 3))
        }
    }
}
