package com.bravoto.sdk.license.handler

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The licence server's dates: ISO 8601 in UTC, such as 2027-01-31T00:00:00Z.
 */
internal object LicenseDates {
    fun parse(text: String): Date? = try {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(text)
    } catch (e: ParseException) {
        null
    }
}
