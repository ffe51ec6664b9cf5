/*
 * Entry point for call control. The private Client is made anew for each request: it builds
 * Retrofit from the mobile token and base URL, and it fills each request body from the device's
 * stored installation, block, home and hardware id. Each companion method enqueues one request and
 * adapts the JSON result into its completion; when no error text is given, the error is taken from
 * the response's "detail" field. dialGroup and downloadBlocks also update companion state that
 * later readers share: the dialled call ids, and the block list with the device's own home.
 */
package com.bravoto.sdk.interactors

import android.content.Context
import com.bravoto.sdk.BlockInfo
import com.bravoto.sdk.CallInfo
import com.bravoto.sdk.R
import com.bravoto.sdk.common.BaseAPIInteractor
import com.bravoto.sdk.util.SharedPreferencesManager
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Client of the call-control API: PMU and group calls, call refusal, the video device and the
 * installation's blocks. Results come back on the main thread through the callbacks.
 */
class SDKAPIInteractor private constructor() {

    /**
     * Used for requests whose result carries no data, such as startVideoDevice.
     */
    interface APIResponseSimpleCallback {
        fun onResponse(success: Boolean, errorMessage: String?)
    }

    /**
     * Also the callback type that callers of the other interactors use, so one listener shape
     * serves every SDK API.
     */
    interface APIResponseDataCallback {
        fun onResponse(success: Boolean, data: Any?, errorMessage: String?)
    }

    /** A home of a block and how many apartments it has. */
    class HomeInfo(val number: String, val numberOfApartments: UInt)

    /**
     * Each POST takes the same device map, with an address or without one; only blocks takes a
     * path parameter instead.
     */
    private interface CallControlAPI {
        @POST("calls/pmu/")
        fun callPMU(@Body body: Map<String, String?>): Call<ResponseBody>

        @POST("calls/group/join/")
        fun joinGroupCall(@Body body: Map<String, String?>): Call<ResponseBody>

        @POST("calls/group/dial/")
        fun dialGroup(@Body body: Map<String, String?>): Call<ResponseBody>

        @POST("calls/refuse/")
        fun refuseCall(@Body body: Map<String, String?>): Call<ResponseBody>

        @POST("devices/video/start/")
        fun startVideoDevice(@Body body: Map<String, String?>): Call<ResponseBody>

        @GET("installations/{installation}/blocks/")
        fun blocks(@Path("installation") installation: String): Call<ResponseBody>
    }

    private class Client(context: Context) : BaseAPIInteractor(context) {
        /**
         * This is a getter, so the token is read when it is needed; when none is stored, it falls
         * back to an empty string.
         */
        override val token: String
            get() = SharedPreferencesManager(context).getMobileToken() ?: ""
        override val baseURL: String = context.getString(R.string.call_control_base_url)
        val api: CallControlAPI = provideAPIBuilder().create(CallControlAPI::class.java)

        /** The device's installation, block and home, which every request carries. */
        fun device(address: String? = null): Map<String, String?> = SharedPreferencesManager(context).let {
            // A new SharedPreferencesManager is read each time, so a request carries the values
            // stored at that moment. Calls that neither join nor dial leave the address null;
            // callPMU's map, for example, holds address to null.
            mapOf("installation" to it.getVpnInstallation(), "block" to it.getVpnBlock(), "home" to it.getVpnHomeNumber(),
                "device" to it.getHardwareId(), "address" to address)
        }

        fun callback(result: (Boolean, JSONObject?, String?) -> Unit) = getDataCallback(object : BaseAPIInteractor.APIResponseDataCallback {
            override fun onResponse(responseOk: Boolean, data: Any?, errorMessage: String?) {
                // When the base callback gives no error text, the JSON "detail" field is used
                // instead. optString returns "" when that field is missing, so the error can be
                // empty rather than null. Data that isn't a JSONObject becomes null.
                result(responseOk, data as? JSONObject, errorMessage ?: (data as? JSONObject)?.optString("detail"))
            }
        })
    }

    /**
     * Shared by every caller for the life of the process.
     */
    companion object {
        /** Ids of the group calls dialled so far, the latest last. */
        val linphoneIDArray = ArrayList<Long>()
        /** The installation's blocks, from the last configuration download. */
        var blockArray: List<BlockInfo> = emptyList()
            /**
             * Only downloadBlocks replaces the list and the selected home.
             */
            private set
        /** The device's own home in those blocks, or null. */
        var selectedHomeInfo: HomeInfo? = null
            private set

        fun callPMU(context: Context, completion: (Boolean, String?) -> Unit) {
            val client = Client(context)
            // The completion drops the JSON data and keeps only success and error.
            client.api.callPMU(client.device()).enqueue(client.callback { ok, _, error -> completion(ok, error) })
        }

        fun joinGroupCall(context: Context, address: String, completion: (Boolean, String?) -> Unit) {
            val client = Client(context)
            client.api.joinGroupCall(client.device(address)).enqueue(client.callback { ok, _, error -> completion(ok, error) })
        }

        fun refuseCall(context: Context, completion: (Boolean, String?) -> Unit) {
            val client = Client(context)
            client.api.refuseCall(client.device()).enqueue(client.callback { ok, _, error -> completion(ok, error) })
        }

        fun startVideoDevice(context: Context, callback: APIResponseSimpleCallback) {
            val client = Client(context)
            client.api.startVideoDevice(client.device()).enqueue(client.callback { ok, _, error -> callback.onResponse(ok, error) })
        }

        /** The dialled call's id is added to linphoneIDArray. */
        fun dialGroup(context: Context, address: String, completion: (Boolean, CallInfo?, String?) -> Unit) {
            val client = Client(context)
            client.api.dialGroup(client.device(address)).enqueue(client.callback { ok, data, error ->
                val callInfo = if (ok && data != null) CallInfo(data.getLong("linphone_id"), data.getString("address")) else null
                // Added in dial order, so the last element is the latest call.
                callInfo?.let { linphoneIDArray.add(it.linphoneId) }
                completion(callInfo != null, callInfo, error)
            })
        }

        /** Reads the installation's blocks and picks the device's home among them. */
        internal fun downloadBlocks(context: Context, installation: String, block: String, home: String?,
                                    completion: (Boolean, String?) -> Unit) {
            val client = Client(context)
            client.api.blocks(installation).enqueue(client.callback { ok, data, error ->
                if (ok && data != null) {
                    // Expects a body shaped like {"blocks":[{"block":..., "homes":[{"home":...,
                    // "apartments":n}]}]}.
                    val blocks = data.getJSONArray("blocks")
                    blockArray = (0 until blocks.length()).map { i ->
                        val item = blocks.getJSONObject(i)
                        BlockInfo(item.getString("block"), homes(item.getJSONArray("homes")))
                    }
                    // Takes the first block whose name matches, then the first home in it whose
                    // number matches. For example, block "A" with home "2" picks home 2 of block
                    // A; a null home matches none, so selectedHomeInfo becomes null.
                    selectedHomeInfo = blockArray.firstOrNull { it.name == block }?.homes?.firstOrNull { it.number == home }
                }
                // On failure, blockArray and selectedHomeInfo keep their previous values; the
                // completion runs either way.
                completion(ok, error)
            })
        }

        /**
         * apartments is converted from Int with toUInt, so a negative value wraps: -1 becomes
         * 4294967295.
         */
        private fun homes(array: JSONArray) = (0 until array.length()).map { i ->
            array.getJSONObject(i).let { HomeInfo(it.getString("home"), it.getInt("apartments").toUInt()) }
        }
    }
}
