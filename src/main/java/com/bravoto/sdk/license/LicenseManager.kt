/*
 * Keeps the app's license state in shared preferences and refreshes it from two server calls.
 * authorize sends the user's details and, on success, stores them with the returned mobile token
 * and expiration. checkLicense confirms the license and records the token, expiration and license
 * details. The getters read back through a new SharedPreferencesManager each time, so they show
 * whatever the last callback wrote. A failed authorization wipes every stored field, while a
 * failed check clears only the check fields.
 */
package com.bravoto.sdk.license

import android.content.Context

import com.bravoto.sdk.R
import com.bravoto.sdk.common.BaseAPIInteractor
import com.bravoto.sdk.license.handler.AuthorizationHandler
import com.bravoto.sdk.license.handler.CheckHandler
import com.bravoto.sdk.license.interaction.AuthorizeAPIInteractor
import com.bravoto.sdk.license.interaction.CheckAPIInteractor
import com.bravoto.sdk.license.interaction.response.ResponseError
import com.bravoto.sdk.license.model.Authorization
import com.bravoto.sdk.license.model.AuthorizationRequest
import com.bravoto.sdk.license.model.Check
import com.bravoto.sdk.license.model.CheckRequest
import com.bravoto.sdk.license.model.VerifyError
import com.bravoto.sdk.license.model.VerifyResult
import com.bravoto.sdk.model.AuthorizationParams
import com.bravoto.sdk.model.License
import com.bravoto.sdk.model.ValidateError
import com.bravoto.sdk.model.ValidateResult
import com.bravoto.sdk.util.*
import com.bravoto.sdk.util.SingletonHolder

import java.util.Date
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class LicenseManager private constructor(
    var context: Context
) {

    /**
     * Instances come only from the companion, which passes the private constructor to
     * SingletonHolder.
     */
    companion object : SingletonHolder<LicenseManager, Context>(::LicenseManager)

    enum class Type { Audio, Video }

    /**
     * True only after a successful authorize; removeLicenseData resets it to false.
     */
    fun getValidated(): Boolean {
        return SharedPreferencesManager(context).isAuthorized
    }

    /**
     * Set by a successful checkLicense and cleared by both removal methods, so it can be false
     * while getValidated is still true.
     */
    fun getVerified(): Boolean {
        return SharedPreferencesManager(context).checked
    }

    fun getExpiration(): Date? {
        return SharedPreferencesManager(context).expiration
    }

    fun getLicenseCode(): String? {
        return SharedPreferencesManager(context).licenseCode
    }

    fun getTelephone(): String? {
        return SharedPreferencesManager(context).phone
    }

    fun getEmail(): String? {
        return SharedPreferencesManager(context).email
    }

    fun getFirstname(): String? {
        return SharedPreferencesManager(context).name
    }

    fun getLastname(): String? {
        return SharedPreferencesManager(context).lastName
    }

    fun getCountry(): String? {
        return SharedPreferencesManager(context).country
    }

    /**
     * Null until a check succeeds, and null again after either removal method runs.
     */
    fun getLicense(): License? {
        return SharedPreferencesManager(context).license?.toLicense()
    }

    /**
     * Clears the same fields that a failed authorization clears.
     */
    internal fun invalidate() {
        removeLicenseData()
    }

    /**
     * Reports the outcome to the caller only through the callback. Each branch below ends in
     * onSuccess or onError, apart from the null-expiration case noted further down.
     */
    internal fun authorize(
        params: AuthorizationParams,
        callback: LicenseManagerAuthorizationCallback
    ) {
        val interactor = AuthorizeAPIInteractor(context)
        interactor.postAuthorize(
            AuthorizationRequest.create(params),
            object : BaseAPIInteractor.APIResponseDataCallback {
                override fun onResponse(
                    success: Boolean,
                    data: Any?,
                    errorMsg: String?
                ) {
                    // On success the payload is cast to JSONObject without a check, and
                    // AuthorizationHandler then decides between success and failure.
                    if (success) {
                        val handler = AuthorizationHandler()
                        handler.handle(
                            data as JSONObject,
                            errorMsg,
                            object : AuthorizationHandler.Callback {
                                override fun onSuccess(authorization: Authorization) {
                                    // Clearing first drops check results and any stored License
                                    // from an earlier license, so getVerified stays false until
                                    // checkLicense succeeds again.
                                    removeLicenseData()

                                    var shared = SharedPreferencesManager(context)
                                    shared.licenseCode = params.licenseCode
                                    shared.isAuthorized = true
                                    shared.name = params.firstName
                                    shared.lastName = params.lastName
                                    shared.email = params.email
                                    shared.phone = params.telephone
                                    shared.mobileToken = authorization.mobileToken
                                    shared.expiration = authorization.expirationDate
                                    shared.country = params.country
                                    // The token is interpolated into a string, so a null token
                                    // becomes the text "null". A null expiration throws
                                    // NullPointerException after the preferences are already
                                    // written, and the caller's callback is never invoked.
                                    callback.onSuccess(
                                        ValidateResult(
                                            "${authorization.mobileToken}",
                                            authorization.expirationDate
                                                ?: throw NullPointerException()
                                        )
                                    )
                                }

                                override fun onFailure(error: ResponseError) {
                                    removeLicenseData()

                                    // Falls back to the generic string resource when the server
                                    // gives no detail.
                                    callback.onError(ValidateError(error.detail ?: context.getString(R.string.generic_license_error)))
                                }
                            })
                    } else {
                        // The stored data is wiped before the error body is parsed. A missing
                        // body, a body without detail, or a JSONException all produce the same
                        // generic message.
                        removeLicenseData()

                        var e: ResponseError
                        try {
                            if (data != null) {
                                e = ResponseError(data as JSONObject)
                                if (e.detail != null) {
                                    callback.onError(ValidateError(e.detail))
                                } else {
                                    callback.onError(ValidateError(context.getString(R.string.generic_license_error)))
                                }
                            } else {
                                callback.onError(ValidateError(context.getString(R.string.generic_license_error)))
                            }
                        } catch (ex: JSONException) {
                            callback.onError(ValidateError(context.getString(R.string.generic_license_error)))
                        }


                    }
                }
            }
        )
    }

    /**
     * Unlike authorize, this path never touches the stored user details or licenseCode.
     */
    internal fun checkLicense(
        params: CheckRequest,
        callback: LicenseManagerVerifyCallback
    ) {
        val interactor = CheckAPIInteractor(context)
        interactor.patchCheck(
            params,
            object : BaseAPIInteractor.APIResponseDataCallback {
                override fun onResponse(
                    success: Boolean,
                    data: Any?,
                    errorMsg: String?
                ) {
                    if (success) {
                        val handler = CheckHandler()
                        handler.handle(
                            data as JSONObject,
                            errorMsg,
                            object : CheckHandler.Callback {
                                override fun onSuccess(check: Check) {
                                    // Fields are overwritten without clearing first, so the name,
                                    // email, phone, country and isAuthorized values from authorize
                                    // are kept.
                                    var shared = SharedPreferencesManager(context)
                                    shared.checked = true
                                    shared.mobileToken = check.mobileToken
                                    shared.expiration = check.expirationDate
                                    shared.license = check.license

                                    // Same rule as in authorize: a null expiration throws after
                                    // the fields are saved. The stored license is converted with
                                    // toLicense for the result.
                                    callback.onSuccess(
                                        VerifyResult(
                                            "${check.mobileToken}",
                                            check.expirationDate
                                                ?: throw NullPointerException(),
                                            check.license.toLicense()
                                        )
                                    )
                                }

                                override fun onFailure(error: ResponseError) {
                                    // Only checked, expiration and license are cleared. The mobile
                                    // token and user details stay in place, and a null detail is
                                    // passed through unchanged.
                                    removeCheckLicenseData()
                                    callback.onError(VerifyError(error.detail))
                                }
                            })
                    } else {
                        removeCheckLicenseData()
                        var e: VerifyError
                        try {
                            if (data != null) {
                                val responseError = ResponseError(data as JSONObject)
                                if (responseError.detail != null) {
                                    // The keywords are tested in a fixed order and the first match
                                    // wins. For example, "Code expired or wrong" becomes Expired,
                                    // because "expired" is checked before "wrong". Lowercasing
                                    // uses the default locale.
                                    val detail = responseError.detail
                                    // Map the server's error text to a typed error
                                    e = if (detail!!.lowercase(Locale.getDefault())
                                            .contains("expired")
                                    ) {
                                        VerifyError(VerifyError.ErrorType.Expired, detail)
                                    } else if (detail.lowercase(Locale.getDefault())
                                            .contains("cancelled")
                                    ) {
                                        VerifyError(VerifyError.ErrorType.Cancelled, detail)
                                    } else if (detail.lowercase(Locale.getDefault())
                                            .contains("wrong")
                                    ) {
                                        VerifyError(VerifyError.ErrorType.WrongData, detail)
                                    } else if (detail.lowercase(Locale.getDefault())
                                            .contains("not found")
                                    ) {
                                        VerifyError(VerifyError.ErrorType.NotFound, detail)
                                    } else {
                                        // When no keyword matches, the error keeps only the server
                                        // text and gets no specific type.
                                        VerifyError(responseError.detail)
                                    }
                                    callback.onError(e)
                                } else {
                                    // The error body had no detail, so the generic string resource
                                    // is used.
                                    callback.onError(
                                        VerifyError(context.getString(R.string.generic_license_error))
                                    )
                                }
                            } else {
                                callback.onError(
                                    VerifyError(context.getString(R.string.generic_license_error))
                                )
                            }
                        } catch (ex: JSONException) {
                            callback.onError(
                                VerifyError(context.getString(R.string.generic_license_error))
                            )
                        }
                    }
                }
            })
    }

    /**
     * authorize delivers its result through these two methods.
     */
    interface LicenseManagerAuthorizationCallback {
        fun onSuccess(result: ValidateResult)
        fun onError(error: ValidateError)
    }

    /**
     * checkLicense delivers its result through these two methods, with error types taken from the
     * keyword mapping.
     */
    interface LicenseManagerVerifyCallback {
        fun onSuccess(result: VerifyResult)
        fun onError(error: VerifyError)
    }

    /**
     * Resets every field that authorize writes, plus the check fields, which returns the store to
     * its state before any authorization.
     */
    fun removeLicenseData() {
        var shared = SharedPreferencesManager(context)
        shared.isAuthorized = false
        shared.checked = false
        shared.mobileToken = null
        shared.expiration = null
        shared.license = null
        shared.name = null
        shared.lastName = null
        shared.email = null
        shared.phone = null
        shared.licenseCode = null
        shared.country = null
    }

    /**
     * Leaves isAuthorized, mobileToken and the user details untouched, so a failed check does not
     * sign the user out.
     */
    fun removeCheckLicenseData() {
        var shared = SharedPreferencesManager(context)
        shared.checked = false
        shared.expiration = null
        shared.license = null
    }
}
