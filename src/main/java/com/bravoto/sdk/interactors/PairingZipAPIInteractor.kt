package com.bravoto.sdk.interactors

import android.content.Context
import com.bravoto.sdk.common.BaseAPIInteractor
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Url

/**
 * Downloads the pairing zip file of the intercom router from the whole URL a QR code or a DTMF
 * code gives (http://host[:port]/cgi-bin/getcfg?id=...).
 */
internal class PairingZipAPIInteractor(context: Context) : BaseAPIInteractor(context) {

    interface ZipAPI {
        @GET
        fun getZip(@Url url: String): Call<ResponseBody>
    }

    override val token: String = ""

    /** Unused: the requests carry whole URLs. */
    override val baseURL: String = "http://localhost/"

    fun getZip(url: String, callback: SDKAPIInteractor.APIResponseDataCallback) {
        val call = try {
            provideAPIBuilder().create(ZipAPI::class.java).getZip(url)
        } catch (e: IllegalArgumentException) {
            callback.onResponse(false, null, e.message ?: "Invalid URL")
            return
        }
        call.enqueue(zipCallback(callback))
    }

    companion object {
        /** Success hands over the body itself; every failure comes with a message. */
        fun zipCallback(callback: SDKAPIInteractor.APIResponseDataCallback) = object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                val body = response.body()
                if (response.isSuccessful && body != null) callback.onResponse(true, body, null)
                else callback.onResponse(false, null, "HTTP ${response.code()}")
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                callback.onResponse(false, null, t.message ?: "Unknown")
            }
        }
    }
}
