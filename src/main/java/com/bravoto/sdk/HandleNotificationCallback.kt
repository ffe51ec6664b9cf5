package com.bravoto.sdk

import android.util.Log
import com.bravoto.sdk.interactors.SDKAPIInteractor

/**
 * Logs the outcome of a push reception confirmation; nothing else depends on it.
 */
class HandleNotificationCallback : SDKAPIInteractor.APIResponseDataCallback {
    override fun onResponse(success: Boolean, data: Any?, errorMessage: String?) {
        Log.d("NOTIFICATIONS", "Reception confirmed: $success ${errorMessage ?: ""}")
    }
}
