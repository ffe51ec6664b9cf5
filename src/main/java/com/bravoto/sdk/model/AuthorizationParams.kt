/*
 * Mutable authorization input; license code, email and telephone are required, all other fields
 * nullable.
 */
package com.bravoto.sdk.model

@Suppress("unused")
class AuthorizationParams (
        var licenseCode: String,
        var email: String,
        var telephone: String,
        var pushToken: String?,
        var firstName: String?,
        var lastName: String?,
        var country: String?
)
