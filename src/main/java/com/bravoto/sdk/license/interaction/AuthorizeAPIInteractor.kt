/*
 * Sends the authorization body as a POST to authorize/ under the licence base URL, through the API
 * builder and data callback of the base interactor. The result reaches the caller's
 * APIResponseDataCallback, and the generic licence error text is passed along with it. The
 * companion object broadcasts an Expired verify error to the app.
 */
package com.bravoto.sdk.license.interaction

import android.content.Context
import com.bravoto.sdk.R
import com.bravoto.sdk.common.BaseAPIInteractor
import com.bravoto.sdk.common.BravotoApp
import com.bravoto.sdk.license.model.AuthorizationRequest
import com.bravoto.sdk.lynxed.LynxedManager
import com.bravoto.sdk.model.error.VerifyError
import com.bravoto.sdk.util.SharedPreferencesManager
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Asks the licence server to authorize a licence code for this device.
 */
internal class AuthorizeAPIInteractor(context: Context) : BaseAPIInteractor(context) {

    interface AuthorizeAPI {
        @POST("authorize/")
        fun authorize(@Body request: AuthorizationRequest): Call<ResponseBody>
    }

    /**
     * The token is read from preferences on every access, so a token stored after this interactor
     * was built is still used. When no token is stored, the value is an empty string.
     */
    override val token: String
        get() = SharedPreferencesManager(context).getMobileToken() ?: ""
    override val baseURL: String = context.getString(R.string.license_base_url)

    /**
     * Retrofit's enqueue runs the request asynchronously and returns at once, so the callback
     * hears the answer later.
     */
    fun postAuthorize(request: AuthorizationRequest, callback: APIResponseDataCallback) {
        provideAPIBuilder().create(AuthorizeAPI::class.java).authorize(request)
            .enqueue(getDataCallback(callback, context.getString(R.string.generic_license_error)))
    }

    companion object {
        /**
         * The licence server rejected the session token: the screens are told the licence expired,
         * and they show it.
         */
        fun showExpiredSessionDialog() {
            val context = BravotoApp.getContext()
            // The Expired type comes with the same generic licence error text that the requests
            // use.
            LynxedManager.getInstance(context).sendBroadcastWithLicenseVerifyError(
                VerifyError(VerifyError.ErrorType.Expired, context.getString(R.string.generic_license_error)))
        }
    }
}
