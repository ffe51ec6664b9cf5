/*
 * Retrofit client for the push-registration service. The interface declares four endpoints, the
 * base class builds the client from token and baseURL, and each public method enqueues one call.
 * Each result passes through the base class's data callback and then through adapt, which forwards
 * it unchanged to the SDKAPIInteractor callback type that callers use.
 */
package com.bravoto.sdk.interactors

import android.content.Context
import com.bravoto.sdk.BravotoSDKManager
import com.bravoto.sdk.R
import com.bravoto.sdk.common.BaseAPIInteractor
import com.bravoto.sdk.model.MensamaticInstallationObject
import com.bravoto.sdk.model.PushConfirmObject
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * Client of the push-registration API: registers and updates this device's push token, reads the
 * state of its push endpoint and confirms the reception of pushes.
 */
internal class MensamaticAPIInteractor(context: Context) : BaseAPIInteractor(context) {

    interface MensamaticAPI {
        @POST("devices/")
        fun register(@Body device: MensamaticInstallationObject): Call<ResponseBody>

        @PUT("devices/{id}/")
        fun update(@Path("id") id: String, @Body device: MensamaticInstallationObject): Call<ResponseBody>

        /**
         * Looked up by hardware id, not by the id that register returns.
         */
        @GET("devices/endpoint/{hardwareId}/")
        fun endpoint(@Path("hardwareId") hardwareId: String): Call<ResponseBody>

        @POST("pushes/confirm/")
        fun confirm(@Body confirmation: PushConfirmObject): Call<ResponseBody>
    }

    /**
     * This is a getter, so the token is read from BravotoSDKManager on each access rather than
     * fixed at construction. When no token is set, it falls back to an empty string.
     */
    override val token: String
        get() = BravotoSDKManager.mensamaticAuthToken ?: ""
    override val baseURL: String = context.getString(R.string.mensamatic_base_url)

    /**
     * Declared after token and baseURL because property initializers run in declaration order, so
     * both are set when provideAPIBuilder runs.
     */
    private val api = provideAPIBuilder().create(MensamaticAPI::class.java)

    /** Success data: the device's JSON, with its "id". */
    fun registerMensamaticDevice(device: MensamaticInstallationObject, callback: SDKAPIInteractor.APIResponseDataCallback) {
        api.register(device).enqueue(getDataCallback(adapt(callback)))
    }

    fun updateMensamaticDevice(id: String, device: MensamaticInstallationObject, callback: SDKAPIInteractor.APIResponseDataCallback) {
        api.update(id, device).enqueue(getDataCallback(adapt(callback)))
    }

    /** Success data: the endpoint's JSON, whose "Attributes" tell whether it is "Enabled". */
    fun getMensamaticDeviceEndpoint(hardwareId: String, callback: SDKAPIInteractor.APIResponseDataCallback) {
        api.endpoint(hardwareId).enqueue(getDataCallback(adapt(callback)))
    }

    fun confirmReception(confirmation: PushConfirmObject, callback: SDKAPIInteractor.APIResponseDataCallback) {
        api.confirm(confirmation).enqueue(getDataCallback(adapt(callback)))
    }

    /**
     * Bridges the base class's callback interface to the public one. Both take the same three
     * arguments, so callers never depend on the BaseAPIInteractor type.
     */
    private fun adapt(callback: SDKAPIInteractor.APIResponseDataCallback) = object : BaseAPIInteractor.APIResponseDataCallback {
        override fun onResponse(responseOk: Boolean, data: Any?, errorMessage: String?) {
            callback.onResponse(responseOk, data, errorMessage)
        }
    }
}
