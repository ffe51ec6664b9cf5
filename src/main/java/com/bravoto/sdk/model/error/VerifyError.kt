/*
 * Carries a verification error type together with a detail message and converts it to and from an
 * Android Bundle. The enum name and the message are stored under two fixed keys, and fromBundle
 * reads back what toBundle writes.
 */
package com.bravoto.sdk.model.error

import android.os.Bundle

class VerifyError(val type: ErrorType, detail:String) : Error(detail) {
    /**
     * Without a type the error is Unknown.
     */
    constructor(detail: String) : this(ErrorType.Unknown, detail)
    /**
     * Keeps the license error's type; a null detail becomes an empty string.
     */
    constructor(verifyError: com.bravoto.sdk.license.model.VerifyError) : this(ErrorType.valueOf(verifyError.error.name), verifyError.detail?:"")

    enum class ErrorType {
        Unknown, Expired, Cancelled, WrongData, NotFound
    }

    fun toBundle(): Bundle {
        return Bundle().apply {
            putString(TYPE_KEY, type.name)
            message?.let {
                putString(DETAIL_KEY, it)
            }
        }
    }

    companion object {
        private const val TYPE_KEY = "TYPE_KEY"
        private const val DETAIL_KEY = "DETAIL_KEY"

        fun fromBundle(bundle: Bundle): VerifyError? {
            val detail = if(bundle.containsKey(DETAIL_KEY)) {
                bundle.getString(DETAIL_KEY)
            } else {
                null
            }
            val error = if(bundle.containsKey(TYPE_KEY)) {
                // A stored name that matches no ErrorType, including the empty string used when
                // getString gives null, makes valueOf throw IllegalArgumentException.
                ErrorType.valueOf(bundle.getString(TYPE_KEY) ?: "")
            } else {
                null
            }
            // Returns null when no type key is present; a missing detail becomes an empty string.
            return error?.let { VerifyError(it, detail?:"") }
        }
    }
}
