/*
 * Immutable validation result pairing a non-null mobile token with its expiration date.
 */
package com.bravoto.sdk.model

import java.util.Date

@Suppress("unused")
data class ValidateResult (
    val mobileToken: String,
    val expiration: Date
)
