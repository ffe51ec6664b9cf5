/*
 * Sends the check body as a PATCH to check/ under the same licence base URL. The answer goes to
 * the caller's APIResponseDataCallback through the base interactor's data callback, along with the
 * generic licence error text.
 */
package com.bravoto.sdk.license.interaction

import android.content.Context
import com.bravoto.sdk.R
import com.bravoto.sdk.common.BaseAPIInteractor
import com.bravoto.sdk.license.model.CheckRequest
import com.bravoto.sdk.util.SharedPreferencesManager
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.PATCH

/**
 * Asks the licence server whether the authorized licence is still valid for this installation.
 */
internal class CheckAPIInteractor(context: Context) : BaseAPIInteractor(context) {

    interface CheckAPI {
        @PATCH("check/")
        fun check(@Body request: CheckRequest): Call<ResponseBody>
    }

    /**
     * The token is read from preferences on every access and is empty when none is stored.
     */
    override val token: String
        get() = SharedPreferencesManager(context).getMobileToken() ?: ""
    override val baseURL: String = context.getString(R.string.license_base_url)

    fun patchCheck(request: CheckRequest, callback: APIResponseDataCallback) {
        // The call is enqueued, so this method returns before the answer arrives.
        provideAPIBuilder().create(CheckAPI::class.java).check(request)
            .enqueue(getDataCallback(callback, context.getString(R.string.generic_license_error)))
    }
}
