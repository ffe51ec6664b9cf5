/*
 * Base for API clients: subclasses supply a token and base URL. provideAPIBuilder builds a
 * Retrofit whose HTTP client adds the token and a JSON Accept header to each request and logs
 * requests at basic level. On a 401 response it posts the expired-session dialog to the main
 * thread. getDataCallback turns Retrofit results into parsed JSON or a fallback message.
 */
package com.bravoto.sdk.common

import android.content.Context
import android.os.Handler
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal abstract class BaseAPIInteractor(protected var context: Context) {
    interface APIResponseSimpleCallback {
        fun onResponse(responseOk: Boolean, errorMessage: String?)
    }

    /**
     * Data is a JSONObject when a response arrived and null on transport failure.
     */
    interface APIResponseDataCallback {
        fun onResponse(responseOk: Boolean, data: Any?, errorMessage: String?)
    }

    /**
     * API required token
     */
    abstract val token: String

    /**
     * Base URL of the API (up to main authentication path)
     */
    abstract val baseURL: String

    /**
     * Creates a new API builder with required configuration (add logging interceptor, set base URL, etc)
     *
     * @return New builder instance
     */
    protected fun provideAPIBuilder(): Retrofit {
        // Each call builds a fresh client; the token is read inside intercept, so every request
        // uses its current value.
        return Retrofit.Builder()
                .baseUrl(baseURL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpClient.Builder()
                        .addInterceptor(object : Interceptor {
                            @Throws(IOException::class)
                            override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                                val originRequest = chain.request()
                                // OkHttp requests are immutable, so a copy carries the headers;
                                // token "abc" yields "Authorization: Token abc".
                                val requestWithAuth = originRequest.newBuilder()
                                        .addHeader(AUTHORIZATION_HEADER, "Token $token")
                                        .addHeader("Accept", "application/json")
                                        .build()
                                return chain.proceed(requestWithAuth)
                            }
                        })
                        .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
                        .addInterceptor(object : Interceptor {
                            @Throws(IOException::class)
                            override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                                // Proceeds first so the status code is known; the response is
                                // returned unchanged whatever its code.
                                val originalResponse = chain.proceed(chain.request())

                                if (originalResponse.code() == 401) { //Call was unauthenticated ==> Invalid token
                                    //From background thread to ui
                                    val handler = Handler(this@BaseAPIInteractor.context.mainLooper)
                                    // Every 401 posts its own request, so parallel 401 responses
                                    // each trigger the dialog.
                                    handler.post(ShowExpiredSessionRunnable)
                                }
                                return originalResponse
                            }
                        })
                        .build())
                .build()
    }

    /**
     * Success needs both a 2xx code and no error body; either body must be a JSON object.
     */
    protected fun getDataCallback(callback: APIResponseDataCallback, vararg errorMessage: String): Callback<ResponseBody> {
        return object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: retrofit2.Response<ResponseBody>?) {
                // A null response triggers no callback.
                response?.run {
                    if (errorBody() == null && isSuccessful) {
                        callback.onResponse(true, JSONObject(body()!!.string()), null)
                    } else {
                        // Failed responses pass the parsed error body as data, with a null
                        // message.
                        callback.onResponse(false, JSONObject(errorBody()!!.string()), null)
                    }
                }

            }

            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                // Only transport failures use errorMessage: getDataCallback(cb, "Timeout") reports
                // (false, null, "Timeout").
                callback.onResponse(false, null, getErrorMessage(*errorMessage))
            }
        }
    }

    protected fun getErrorMessage(vararg errorMessage: String): String {
        // Only the first message counts; with none, the result is "Unknown".
        return if (errorMessage.isNotEmpty()) errorMessage[0] else "Unknown"
    }

    companion object {
        /**
         * Private setter: only the companion can change the header name.
         */
        var AUTHORIZATION_HEADER = "Authorization"
            private set
    }

}
