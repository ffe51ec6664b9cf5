/*
 * Turns a broadcast carrying a bundled VerifyError into a listener call. onReceive looks for a
 * Bundle under VERIFY_ERROR_KEY, rebuilds the error with VerifyError.fromBundle, logs its message
 * and passes it to the listener. This VerifyError comes from model.error, not the license.model
 * type used by LicenseManager.
 */
package com.bravoto.sdk.license

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.bravoto.sdk.model.error.VerifyError

class LicenseVerifyBroadcastReceiver(private val listener: LicenseVerifyBroadcastReceiverListener?) :
    BroadcastReceiver() {

    interface LicenseVerifyBroadcastReceiverListener{
        fun failLicenseVerify(verifyError: VerifyError)
    }

    companion object {
        /**
         * Both keys have private setters, so code outside the companion can read them but not
         * change them.
         */
        var INTENT_VERIFY: String = "com.bravoto.fermaxapp.LicenseVerifyBroadcastReciver.VERIFY"
            private set
        var VERIFY_ERROR_KEY: String =
            "com.bravoto.fermaxapp.LicenseVerifyBroadcastReciver.VERIFY_ERROR_KEY"
            private set
    }

    override fun onReceive(context: Context, intent: Intent) {
        val extras = intent.extras
        if (extras != null && extras.containsKey(VERIFY_ERROR_KEY)) {
            val bundle = extras.getBundle(VERIFY_ERROR_KEY)
            if (bundle != null) {
                // A null result from fromBundle throws here. With a null listener the error is
                // only logged.
                var verifyError: VerifyError = VerifyError.fromBundle(bundle)!!
                Log.d("TAG", verifyError.message ?: "")
                listener?.failLicenseVerify(verifyError)
            }
        }
    }
}
