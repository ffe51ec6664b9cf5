/*
 * Relays license verification outcomes from the license manager to a required callback, turning
 * onSuccess into onVerifySuccess and passing errors straight through.
 */
package com.bravoto.sdk

import com.bravoto.sdk.license.LicenseManager
import com.bravoto.sdk.license.model.VerifyError
import com.bravoto.sdk.license.model.VerifyResult

internal class BravotoSDKManagerVerifyLicenseCallback(private var callback: BravotoSDKManager.LicenseVerifyCallback) : LicenseManager.LicenseManagerVerifyCallback {
    override fun onSuccess(result: VerifyResult) {
        callback.onVerifySuccess(result)
    }

    override fun onError(error: VerifyError) {
        callback.onError(error)
    }
}
