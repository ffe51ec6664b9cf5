/*
 * Checks doPairing in three states. On an already paired phone only alreadyPaired fires. On an
 * unpaired phone the gateway accepts. After the gateway forgets this device's model, it refuses.
 * The test then checks that the listener given to loadListeners sees call events and sees none
 * after destroy. It also checks that linkWithUrl fails on a pairing archive whose settings cannot
 * be read. The listener appends a label for each callback it records to `events`, which is cleared
 * before each phase it inspects.
 */
package com.bravoto.sdk

import com.bravoto.sdk.util.SharedPreferencesManager
import com.bravoto.start.Phone
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.LinphoneCore
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The SDK's pairing and phone-engine listener calls: doPairing, loadListeners and destroy. */
@RunWith(RobolectricTestRunner::class)
class SdkPairingTest {
    private val events = mutableListOf<String>()

    /**
     * Only the callbacks the test checks record anything; the caller name is added as it comes.
     */
    private val listener = object : BravotoSDKManager.BravotoSDKManagerLinphoneGuiListener {
        override fun callStateChanged() {}
        override fun isAcceptingSecondCall() = false
        override fun setAcceptingSecondCall(acceptingSecondCall: Boolean) {}
        override fun streamsRunning() { events += "streams" }
        override fun setCallerName(callerName: String) { events += callerName }
        override fun replaceVideo() {}
        override fun callConnected() { events += "connected" }
        override fun callEnded() { events += "ended" }
        override fun doorsOpeningEnabled(enableDoorsOpening: Boolean) { events += "doors $enableDoorsOpening" }
        override fun alreadyPaired() { events += "already paired" }
    }

    @Test
    fun pairingAndListeners() {
        Phone().licensed(true).linked().paired().use { phone ->
            phone.startConnected()
            val sdk = BravotoSDKManager.getInstance(phone.app)
            val preferences = SharedPreferencesManager(phone.app)
            sdk.loadListeners(listener)
            sdk.doPairing()
            // On a paired phone doPairing must produce exactly one event, "already paired".
            assertEquals(listOf("already paired"), events)

            preferences.setPaired(false)
            sdk.doPairing()
            assertTrue("paired with the gateway", phone.host.until({ preferences.isPaired() }, 5000))

            // The gateway forgets the device by its Build.MODEL name, so the next pairing is
            // refused.
            phone.standIns.unpair(android.os.Build.MODEL)
            preferences.setPaired(false)
            sdk.doPairing()
            // The pairing flag dropping shows the attempt finished, whether or not it succeeded.
            assertTrue(phone.host.until({ !sdk.pairing }, 5000))
            assertTrue("the gateway refused", !preferences.isPaired())

            events.clear()
            sdk.answerCall({}, null)
            assertTrue(phone.host.until({ "streams" in events }, 5000))
            // Filtering to the two labels checks their order, connected before streams, while
            // ignoring other events.
            assertEquals(listOf("connected", "streams"), events.filter { it == "connected" || it == "streams" })
            sdk.hangUp()
            assertTrue(phone.host.until({ "ended" in events }, 3000))
            events.clear()
            val anonymous = LinphoneCore.running()!!.receiveCall("sip:panel@127.0.0.1", true)
            // An incoming call from the panel's SIP address must enable door opening.
            assertTrue("a caller without a display name", phone.host.until({ "doors true" in events }, 3000))
            LinphoneCore.running()!!.terminateCall(anonymous)
            assertTrue(phone.host.until({ "ended" in events }, 3000))

            sdk.destroy()
            events.clear()
            sdk.answerCall({}, null)
            // After destroy the call is still answered, one call in the core, but for a full
            // second no event reaches the listener.
            assertTrue(phone.host.until({ LinphoneCore.running()?.callsNb == 1 }, 5000))
            phone.host.run(1000)
            assertEquals(emptyList<String>(), events)

            // A pairing file whose settings cannot be read ends the link with a failure.
            val router = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            router.createContext("/") { exchange ->
                val zip = ByteArrayOutputStream()
                // a.p12 gets no data, because the next putNextEntry closes it, and a.xml stops in
                // the middle of a tag, so the settings cannot be parsed.
                ZipOutputStream(zip).use { it.putNextEntry(ZipEntry("a.p12")); it.putNextEntry(ZipEntry("a.xml")); it.write("<config><user".toByteArray()) }
                exchange.sendResponseHeaders(200, zip.size().toLong())
                exchange.responseBody.use { it.write(zip.toByteArray()) }
            }
            router.start()
            var failure: Error? = null
            // Success is ignored; only the error callback sets failure.
            sdk.linkWithUrl("http://127.0.0.1:${router.address.port}/cgi-bin/getcfg?id=1", {}, { failure = it })
            assertTrue(phone.host.until({ failure != null }, 5000))
            router.stop(0)
        }
    }
}
