/*
 * Ties a licence receiver to the screen being in the foreground. onResume creates and registers a
 * new receiver with this screen as its listener, and onPause unregisters and drops it.
 * failLicenseVerify routes each error by type to one of three hooks, which do nothing unless a
 * subclass overrides them. manageOrientation applies the tablet flag.
 */
package com.bravoto.sdk.common

import android.content.IntentFilter
import android.content.pm.ActivityInfo
import androidx.appcompat.app.AppCompatActivity
import com.bravoto.sdk.R
import com.bravoto.sdk.license.LicenseVerifyBroadcastReceiver
import com.bravoto.sdk.model.error.VerifyError

/**
 * Base of the SDK's screens. While a screen is in the foreground it hears licence verification
 * errors and hands expired, cancelled and not-found licences to its hooks.
 */
abstract class BaseActivity : AppCompatActivity(), LicenseVerifyBroadcastReceiver.LicenseVerifyBroadcastReceiverListener {

    private var licenseReceiver: LicenseVerifyBroadcastReceiver? = null

    override fun onResume() {
        super.onResume()
        licenseReceiver = LicenseVerifyBroadcastReceiver(this).also {
            registerReceiver(it, IntentFilter(LicenseVerifyBroadcastReceiver.INTENT_VERIFY))
        }
    }

    override fun onPause() {
        super.onPause()
        // Unregisters the same instance that onResume registered. Setting it to null stops a
        // second onPause from unregistering it again.
        licenseReceiver?.let { unregisterReceiver(it) }
        licenseReceiver = null
    }

    override fun failLicenseVerify(verifyError: VerifyError) {
        when (verifyError.type) {
            VerifyError.ErrorType.Expired -> onExpiredLicense(verifyError)
            VerifyError.ErrorType.Cancelled -> onCancelledLicense(verifyError)
            // Any other error type is ignored.
            VerifyError.ErrorType.NotFound -> onNotFoundLicense(verifyError)
            else -> {}
        }
    }

    protected open fun onExpiredLicense(error: VerifyError) {}

    protected open fun onCancelledLicense(error: VerifyError) {}

    protected open fun onNotFoundLicense(error: VerifyError) {}

    /**
     * Read from a boolean resource, so the answer follows the resource qualifiers of the current
     * device configuration.
     */
    protected open fun isTablet(): Boolean = resources.getBoolean(R.bool.isTablet)

    /** Tablets follow the sensor, phones stay in portrait. */
    protected open fun manageOrientation() {
        requestedOrientation = if (isTablet()) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
