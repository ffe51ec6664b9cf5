/*
 * Successful verification outcome: token, expiration date and resulting public License.
 */
package com.bravoto.sdk.license.model

import com.bravoto.sdk.model.License
import java.util.Date

data class VerifyResult(val mobileToken: String, val expiration: Date, val license: License)
