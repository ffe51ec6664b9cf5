/*
 * Request body for a license check: Gson serializes each field under its snake_case name, and the
 * class can be built directly from VerifyLicenseParams.
 */
package com.bravoto.sdk.license.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CheckRequest(
        @SerializedName("mobile_token") var mobileToken: String?,

        @SerializedName("installation_number") var installationNumber: String?,

        @SerializedName("building") var building: String?,

        @SerializedName("apartment_number") var apartmentNumber: String?,

        @SerializedName("pairing") var pairing: Boolean = false) :
        Serializable {
    /**
     * Copies the four string fields in order and maps isPairing onto pairing, so a request mirrors
     * the caller's parameters.
     */
    constructor(verifyLicenseParams: VerifyLicenseParams) : this(verifyLicenseParams.mobileToken,
            verifyLicenseParams.installationNumber,
            verifyLicenseParams.building,
            verifyLicenseParams.apartmentNumber,
            verifyLicenseParams.isPairing)
}
