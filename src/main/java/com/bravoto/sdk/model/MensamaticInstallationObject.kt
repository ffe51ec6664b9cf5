/*
 * Serializable installation record whose Gson annotations map Kotlin properties to snake_case JSON
 * keys, for example hardwareId to hardware_id; every field is nullable.
 */
package com.bravoto.sdk.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

@Suppress("unused")
data class MensamaticInstallationObject(
    @SerializedName("identifier")
    var id: String?,
    @SerializedName("token")
    var token: String?,
    @SerializedName("platform")
    var platform: String?,
    @SerializedName("application")
    var application: String?,
    @SerializedName("hardware_id")
    var hardwareId: String?,
    @SerializedName("extra_data")
    var extraData: String?

) : Serializable
