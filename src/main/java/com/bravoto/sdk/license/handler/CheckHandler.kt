package com.bravoto.sdk.license.handler

import com.bravoto.sdk.license.interaction.response.ResponseError
import com.bravoto.sdk.license.model.Check
import com.bravoto.sdk.license.model.PrivateLicense
import org.json.JSONObject

/**
 * Reads a check answer: {"mobile_token": ..., "expiration_date": ..., "license": {...}}. An answer
 * without a token or a licence, or an error message, is a failure.
 */
internal class CheckHandler {

    interface Callback {
        fun onSuccess(check: Check)
        fun onFailure(error: ResponseError)
    }

    fun handle(json: JSONObject, errorMessage: String?, callback: Callback) {
        val token = json.optString("mobile_token")
        val license = json.optJSONObject("license")
        if (errorMessage != null || token.isEmpty() || license == null) callback.onFailure(ResponseError(json))
        else callback.onSuccess(Check(token, LicenseDates.parse(json.optString("expiration_date")),
            PrivateLicense.parse(license.toString())))
    }
}
