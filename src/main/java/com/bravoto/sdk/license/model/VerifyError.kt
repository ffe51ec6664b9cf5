/*
 * Verification failure as an error kind and optional detail text, which can be packed into an
 * Android Bundle and read back. toBundle stores the enum name, and fromBundle restores it, falling
 * back to Unknown and a null detail when a key is absent.
 */
package com.bravoto.sdk.license.model

import android.os.Bundle

class VerifyError(val error: ErrorType = ErrorType.Unknown, val detail: String?) {

    enum class ErrorType {
        Unknown, Expired, Cancelled, WrongData, NotFound
    }

    constructor(detail: String?) : this(ErrorType.Unknown, detail)

    internal fun toBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString(TYPE_KEY, error.name)
        // A null detail writes no key, so fromBundle returns null for it.
        detail?.let { bundle.putString(DETAIL_KEY, detail) }
        return bundle
    }

    companion object {
        val TYPE_KEY = "TYPE_KEY"
        val DETAIL_KEY = "DETAIL_KEY"
        internal fun fromBundle(bundle: Bundle): VerifyError {
            var detail: String? = null
            var error = ErrorType.Unknown
            if (bundle.containsKey(DETAIL_KEY)) detail = bundle.getString(DETAIL_KEY)
            // valueOf needs an exact constant name and throws IllegalArgumentException for any
            // other string.
            if (bundle.containsKey(TYPE_KEY)) error = ErrorType.valueOf(bundle.getString(TYPE_KEY) ?: "")

            return VerifyError(error, detail)
        }
    }

}
