package com.bravoto.sdk.license.model

import java.util.Date

/**
 * A passed licence check: a renewed token, its expiration and the licence with its capabilities.
 */
internal class Check(val mobileToken: String?, val expirationDate: Date?, val license: PrivateLicense)
