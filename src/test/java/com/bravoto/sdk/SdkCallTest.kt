package com.bravoto.sdk

import android.graphics.Bitmap
import com.bravoto.sdk.lynxed.linphone_wrapper.CallManager
import com.bravoto.start.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.LinphoneCall
import org.linphone.core.LinphoneCore
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The SDK's calls on a call: answer, open the panel's doors with its picture, hang up, call the panel, finish a resumed call. */
@RunWith(RobolectricTestRunner::class)
class SdkCallTest {
    private fun streaming() = LinphoneCore.running()?.currentCall?.state == LinphoneCall.State.StreamsRunning

    @Test
    fun callsOnACall() {
        Phone().licensed(true).linked().paired().use { phone ->
            phone.startConnected()
            val sdk = BravotoSDKManager.getInstance(phone.app)
            var answered = false
            sdk.answerCall({ answered = true }, { throw it })
            assertTrue(phone.host.until({ answered && streaming() }, 5000))

            var picture: Bitmap? = null
            sdk.openPanelDoors({ picture = it }, { throw it })
            assertTrue(phone.host.until({ picture != null }, 8000))
            assertEquals(listOf("Main entrance/Door"), phone.standIns.openedDoors())

            sdk.hangUp()
            assertTrue(phone.host.until({ LinphoneCore.running()?.callsNb == 0 }, 3000))
            sdk.callPanel()
            assertTrue(phone.host.until({ streaming() }, 5000))

            sdk.finishResumeCall()
            assertTrue(shadowOf(phone.host.app).broadcastIntents.any { it.action == CallManager.ACTION_RESUME_CALL_FINISHED })
        }
    }
}
