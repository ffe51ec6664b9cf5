package com.bravoto.sdk.license.interaction.response

import org.json.JSONException
import org.json.JSONObject

/**
 * An error answer of the licence server: {"detail": "..."}.
 */
internal class ResponseError @Throws(JSONException::class) constructor(json: JSONObject) {
    val detail: String? = if (json.isNull("detail")) null else json.getString("detail")
}
