package com.bravoto.sdk.license.model

import java.util.Date

/**
 * A granted authorization: the device's token for the licence server and when it expires.
 */
internal class Authorization(val mobileToken: String?, val expirationDate: Date?)
