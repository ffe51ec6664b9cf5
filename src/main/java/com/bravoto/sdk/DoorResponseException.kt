package com.bravoto.sdk

/**
 * Adds no members; its class alone separates it from the other BravotoException subtypes.
 */
class DoorResponseException : BravotoException()
