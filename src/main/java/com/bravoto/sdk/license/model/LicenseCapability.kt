/*
 * One named, tagged license capability, read from JSON by Gson. PrivateLicense holds an array of
 * these capabilities.
 */
package com.bravoto.sdk.license.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class LicenseCapability(
        @SerializedName("id") var id: Long,
        @SerializedName("name") var name: String,
        @SerializedName("tag") var tag: String) : Serializable {

    companion object {
        /**
         * Creates a new Gson instance on each call and maps JSON keys through the SerializedName
         * annotations.
         */
        internal fun parse(jsonString: String): LicenseCapability =
                Gson().fromJson(jsonString, LicenseCapability::class.java)
    }

}
