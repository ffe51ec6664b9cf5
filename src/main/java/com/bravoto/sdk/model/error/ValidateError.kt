/*
 * Wraps a detail string as the message of a plain Error subclass.
 */
package com.bravoto.sdk.model.error

class ValidateError(detail: String) : Error(detail)
