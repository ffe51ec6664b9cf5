/*
 * BravotoException subtype without message or cause, distinguishable only by its class.
 */
package com.bravoto.sdk

class ConfigNotRetrievedException : BravotoException()
