package com.bravoto.sdk.license.handler

import com.bravoto.sdk.license.interaction.response.ResponseError
import com.bravoto.sdk.license.model.Authorization
import org.json.JSONObject

/**
 * Reads an authorization answer: {"mobile_token": ..., "expiration_date": ...}. An answer without
 * a token, or an error message, is a failure.
 */
internal class AuthorizationHandler {

    interface Callback {
        fun onSuccess(authorization: Authorization)
        fun onFailure(error: ResponseError)
    }

    fun handle(json: JSONObject, errorMessage: String?, callback: Callback) {
        val token = json.optString("mobile_token")
        if (errorMessage != null || token.isEmpty()) callback.onFailure(ResponseError(json))
        else callback.onSuccess(Authorization(token, LicenseDates.parse(json.optString("expiration_date"))))
    }
}
