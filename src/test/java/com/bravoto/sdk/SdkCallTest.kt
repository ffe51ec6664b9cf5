/*
 * Runs the SDK's in-call methods on a licensed, linked, paired phone that starts connected. It
 * answers until the running LinphoneCore's call streams, opens the panel's doors until a picture
 * arrives, hangs up, calls the panel again and finishes a resumed call. Along the way it checks
 * which door opened, that the picture file sits in the app's cache directory, that unmuting leaves
 * the speakerphone off, and that a resume-finished broadcast went out.
 */
package com.bravoto.sdk

import android.graphics.Bitmap
import android.media.AudioManager
import com.bravoto.sdk.lynxed.linphone_wrapper.CallManager
import com.bravoto.start.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.LinphoneCall
import org.linphone.core.LinphoneCore
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The SDK's calls on a call: answer, open the panel's doors with its picture, hang up, call the panel, finish a resumed call. */
@RunWith(RobolectricTestRunner::class)
class SdkCallTest {
    /**
     * True only when a LinphoneCore is running and its current call is in StreamsRunning; no core
     * or no call gives false.
     */
    private fun streaming() = LinphoneCore.running()?.currentCall?.state == LinphoneCall.State.StreamsRunning

    @Test
    fun callsOnACall() {
        Phone().licensed(true).linked().paired().use { phone ->
            phone.startConnected()
            val sdk = BravotoSDKManager.getInstance(phone.app)
            var answered = false
            // Any error is rethrown from the callback.
            sdk.answerCall({ answered = true }, { throw it })
            assertTrue(phone.host.until({ answered && streaming() }, 5000))

            var picture: Bitmap? = null
            sdk.openPanelDoors({ picture = it }, { throw it })
            assertTrue(phone.host.until({ picture != null }, 8000))
            // Exactly one door must have been opened, with the name listed.
            assertEquals(listOf("Main entrance/Door"), phone.standIns.openedDoors())
            assertTrue("kept in the app's own storage", File(phone.app.cacheDir, "vivoPic.jpg").exists())
            sdk.isSpeakerPhoneOn = false
            sdk.setMuteAudio(false)
            // The speaker is switched off first, so the check shows setMuteAudio(false) does not
            // turn it back on.
            assertFalse("unmuting keeps the earpiece", phone.app.getSystemService(AudioManager::class.java)!!.isSpeakerphoneOn)

            sdk.hangUp()
            // callsNb reaching 0 shows the hang-up ended the call; with no running core the
            // comparison is false and the wait goes on.
            assertTrue(phone.host.until({ LinphoneCore.running()?.callsNb == 0 }, 3000))
            sdk.callPanel()
            assertTrue(phone.host.until({ streaming() }, 5000))

            sdk.finishResumeCall()
            // broadcastIntents lists every intent the application broadcast, and one of them must
            // carry ACTION_RESUME_CALL_FINISHED.
            assertTrue(shadowOf(phone.host.app).broadcastIntents.any { it.action == CallManager.ACTION_RESUME_CALL_FINISHED })
        }
    }
}
