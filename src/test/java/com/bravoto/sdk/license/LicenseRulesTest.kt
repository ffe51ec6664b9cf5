/*
 * Starts a local HTTP server on the port of the licence base URL, answering every request with 404
 * and the body in `answer`. It then checks how LicenseManager turns those refusals into errors.
 * checkLicense maps the detail's words to a VerifyError type, falling back to Unknown and a
 * generic message when there is no detail. authorize passes the detail into its ValidateError. The
 * server stops in finally, so a failed assertion still frees the port.
 */
package com.bravoto.sdk.license

import android.net.Uri
import com.bravoto.sdk.R
import com.bravoto.sdk.license.model.CheckRequest
import com.bravoto.sdk.license.model.VerifyError
import com.bravoto.sdk.license.model.VerifyResult
import com.bravoto.sdk.model.AuthorizationParams
import com.bravoto.sdk.model.ValidateError
import com.bravoto.sdk.model.ValidateResult
import com.bravoto.start.Host
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress

/** How the licence server's refusals become licence errors: their kind from the detail's words, else a generic message. */
@RunWith(RobolectricTestRunner::class)
class LicenseRulesTest {
    /**
     * The body served for the next request; set before each call and read on the server's thread.
     */
    private var answer = ""

    @Test
    fun refusalsBecomeTypedErrors() {
        val app = RuntimeEnvironment.getApplication()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", Uri.parse(app.getString(R.string.license_base_url)).port), 0)
        server.createContext("/") { exchange ->
            val body = answer.toByteArray()
            exchange.sendResponseHeaders(404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // The Host is used only for until, which steps the main looper so the callbacks run.
        val host = Host()
        try {
            // Each detail keeps its text, and its type follows its words: expired, cancelled,
            // wrong, not found; other words give Unknown.
            assertEquals(VerifyError.ErrorType.Expired to "Licence expired", check(host, """{"detail": "Licence expired"}"""))
            assertEquals(VerifyError.ErrorType.Cancelled to "Cancelled by the owner", check(host, """{"detail": "Cancelled by the owner"}"""))
            assertEquals(VerifyError.ErrorType.WrongData to "Wrong apartment", check(host, """{"detail": "Wrong apartment"}"""))
            assertEquals(VerifyError.ErrorType.NotFound to "Licence not found", check(host, """{"detail": "Licence not found"}"""))
            assertEquals(VerifyError.ErrorType.Unknown to "Try later", check(host, """{"detail": "Try later"}"""))
            val generic = app.getString(R.string.generic_license_error)
            // With no detail the type is Unknown and the message is the app's
            // generic_license_error string.
            assertEquals(VerifyError.ErrorType.Unknown to generic, check(host, """{"other": 1}"""))

            answer = """{"detail": "License X not found"}"""
            var error: ValidateError? = null
            LicenseManager.getInstance(app).authorize(AuthorizationParams("X", "a@b.c", "600", null, null, null, null),
                object : LicenseManager.LicenseManagerAuthorizationCallback {
                    override fun onSuccess(result: ValidateResult) {}
                    override fun onError(e: ValidateError) { error = e }
                })
            assertTrue(host.until({ error != null }, 5000))
            assertEquals("License X not found", error!!.detail)
        } finally {
            server.stop(0)
        }
    }

    /**
     * Sends a check with fixed fields, waits up to 5 s for onError and returns the error's type
     * and detail; a success never sets error, so the wait fails.
     */
    private fun check(host: Host, body: String): Pair<VerifyError.ErrorType, String?> {
        answer = body
        var error: VerifyError? = null
        LicenseManager.getInstance(RuntimeEnvironment.getApplication()).checkLicense(CheckRequest("token", "I", "B", "H"),
            object : LicenseManager.LicenseManagerVerifyCallback {
                override fun onSuccess(result: VerifyResult) {}
                override fun onError(e: VerifyError) { error = e }
            })
        assertTrue(host.until({ error != null }, 5000))
        return error!!.error to error!!.detail
    }
}
