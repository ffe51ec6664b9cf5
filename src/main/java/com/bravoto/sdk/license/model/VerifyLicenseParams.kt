/*
 * Caller-supplied verification inputs; @JvmOverloads lets Java callers omit isPairing, which then
 * defaults to false.
 */
package com.bravoto.sdk.license.model

class VerifyLicenseParams @JvmOverloads constructor(var mobileToken: String?, var installationNumber: String?, var building: String?,
                          var apartmentNumber: String?, var isPairing: Boolean = false){
}
