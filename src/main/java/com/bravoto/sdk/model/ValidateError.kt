/*
 * Immutable error holder carrying one non-null detail message from validation.
 */
package com.bravoto.sdk.model

@Suppress("unused")
data class ValidateError (
    val detail : String
)
