/*
 * Relays license authorization results from the license manager to an optional SDK license
 * listener unchanged; when the listener is null both callbacks do nothing.
 */
package com.bravoto.sdk

import com.bravoto.sdk.license.LicenseManager
import com.bravoto.sdk.model.ValidateError
import com.bravoto.sdk.model.ValidateResult

internal class BravotoSDKManagerLicenseAuthorizationCallback(private var listener: BravotoSDKManager.BravotoSDKManagerLicenseListener?) : LicenseManager.LicenseManagerAuthorizationCallback {
    override fun onSuccess(result: ValidateResult) {
        listener?.onSuccess(result)
    }

    override fun onError(error: ValidateError) {
        listener?.onError(error)
    }
}
