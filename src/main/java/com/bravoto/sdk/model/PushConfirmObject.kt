/*
 * Serializable Gson payload whose nullable pushId is written to JSON as push_id.
 */
package com.bravoto.sdk.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

@Suppress("unused")
data class PushConfirmObject(
    @SerializedName("push_id")
    var pushId: String?
) : Serializable
