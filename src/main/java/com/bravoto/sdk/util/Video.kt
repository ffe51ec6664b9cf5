/*
 * Picks a video quality from the stored preference for the current network type. It also maps a
 * quality to a position shared by the BANDWIDTH and VIDEO_QUALITY_ICON arrays.
 */
package com.bravoto.sdk.util

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.bravoto.sdk.BravotoSDKManager
import com.bravoto.sdk.R

class Video {

    companion object {
        /**
         * The order HIGH, MEDIUM, LOW, NONE matches getQualityIndex, so
         * BANDWIDTH[getQualityIndex(q)] gives q back.
         */
        val BANDWIDTH = arrayOf(BravotoSDKManager.Quality.HIGH, BravotoSDKManager.Quality.MEDIUM, BravotoSDKManager.Quality.LOW, BravotoSDKManager.Quality.NONE)

        val VIDEO_QUALITY_ICON = intArrayOf(R.drawable.video_hq, R.drawable.video_avg, R.drawable.video_low, R.drawable.no_video)

        fun getQuality(ctx: Context): BravotoSDKManager.Quality {
            val connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo

            val quality: Int
            // A null active network counts as not Wi-Fi and reads the 3G preference.
            if (networkInfo?.type == ConnectivityManager.TYPE_WIFI) {
                quality = SharedPreferencesManager(ctx).videoQualityWifi
                Log.d("EBT", "WIFI - quality bandwidth set in preferences:$quality")
            } else {
                quality = SharedPreferencesManager(ctx).videoQuality3G
                Log.d("EBT", "3G - quality bandwidth set in preferences:$quality")
            }

            // A stored value that fromValue does not recognize falls back to NONE.
            return BravotoSDKManager.Quality.fromValue(quality) ?: BravotoSDKManager.Quality.NONE
        }

        fun getQualityIndex(quality: BravotoSDKManager.Quality): Int {
            // Any quality other than NONE, LOW and HIGH, such as MEDIUM, gets index 1.
            return when (quality) {
                BravotoSDKManager.Quality.NONE -> 3
                BravotoSDKManager.Quality.LOW -> 2
                BravotoSDKManager.Quality.HIGH -> 0
                else -> 1
            }
        }
    }
}
