/*
 * Carries the fields of AuthorizationParams into the JSON body of the authorize call. The
 * SerializedName annotations fix the snake_case keys that Gson writes.
 */
package com.bravoto.sdk.license.model

import com.bravoto.sdk.model.AuthorizationParams
import com.google.gson.annotations.SerializedName

/**
 * Body of an authorization request.
 */
internal data class AuthorizationRequest(
    @SerializedName("license_code") val licenseCode: String,
    @SerializedName("email") val email: String,
    @SerializedName("telephone") val telephone: String,
    @SerializedName("push_token") val pushToken: String?,
    @SerializedName("first_name") val firstName: String?,
    @SerializedName("last_name") val lastName: String?,
    @SerializedName("country") val country: String?) {

    companion object {
        /**
         * Copies each field of params into the constructor, keeping their order. The last four may
         * stay null.
         */
        fun create(params: AuthorizationParams) = AuthorizationRequest(params.licenseCode, params.email,
            params.telephone, params.pushToken, params.firstName, params.lastName, params.country)
    }
}
