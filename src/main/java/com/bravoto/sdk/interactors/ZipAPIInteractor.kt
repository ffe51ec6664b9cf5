package com.bravoto.sdk.interactors

import android.content.Context
import com.bravoto.sdk.common.BaseAPIInteractor
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Downloads the pairing zip file of the intercom router at host:port by its id.
 */
internal class ZipAPIInteractor(context: Context, host: String, port: Int) : BaseAPIInteractor(context) {

    interface ZipAPI {
        @GET("cgi-bin/getcfg")
        fun getZip(@Query("id") id: String): Call<ResponseBody>
    }

    override val token: String = ""
    override val baseURL: String = "http://$host:$port/"

    fun getZip(id: String, callback: SDKAPIInteractor.APIResponseDataCallback) {
        provideAPIBuilder().create(ZipAPI::class.java).getZip(id).enqueue(PairingZipAPIInteractor.zipCallback(callback))
    }
}
