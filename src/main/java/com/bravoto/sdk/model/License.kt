/*
 * Describes a license by name, description and its audio or video capability.
 */
package com.bravoto.sdk.model

data class License(

        var name: String,
        var description: String,
        var capability: LicenseType
){
    enum class LicenseType {
        Audio,
        Video
    }
}
