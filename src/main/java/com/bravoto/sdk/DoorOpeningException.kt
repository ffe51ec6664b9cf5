/*
 * Memberless BravotoException subtype; any catch of BravotoException also handles it.
 */
package com.bravoto.sdk

class DoorOpeningException : BravotoException()
