/*
 * Server-side license model with its capabilities, which Gson reads from and writes to JSON. The
 * capability tags are reduced to a single TypeCapability, which toLicense uses to build the public
 * License.
 */
package com.bravoto.sdk.license.model

import com.bravoto.sdk.model.License
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class PrivateLicense(
        @SerializedName("id") var id: Long,
        @SerializedName("name") var name: String,
        @SerializedName("description") var description: String,
        @SerializedName("capabilities") var capabilities: Array<LicenseCapability>?) : Serializable {

    companion object {
        /**
         * Together with toJsonString, this lets a license be stored as a string and read back.
         */
        internal fun parse(jsonString: String): PrivateLicense = Gson().fromJson(jsonString, PrivateLicense::class.java)
    }

    internal fun toJsonString(): String = Gson().toJson(this, PrivateLicense::class.java)
    enum class TypeCapability {
        AUDIO, VIDEO, NONE
    }

    // Video wins over audio; any audio tag gives AUDIO, otherwise NONE
    internal val typeCapability: TypeCapability
        get() {
            var capability = TypeCapability.NONE

            // A null capabilities array skips the loop and yields NONE.
            capabilities?.forEach {
                if (it.tag.equals("video", true))
                    // Tags compare without regard to case: for tags "audio" then "Video", the
                    // first sets AUDIO and the second returns VIDEO at once.
                    return TypeCapability.VIDEO
                else if (it.tag.equals("audio", true))
                    capability = TypeCapability.AUDIO
            }

            return capability
        }

    /**
     * Only VIDEO maps to Video; both AUDIO and NONE map to License.LicenseType.Audio.
     */
    internal fun toLicense() = License(name = name, description = description,
            capability = if (typeCapability == TypeCapability.VIDEO)
                License.LicenseType.Video else License.LicenseType.Audio)
}
