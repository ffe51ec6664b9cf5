package com.bravoto.sdk

/**
 * A BravotoException subtype; a single BravotoException catch also catches this.
 */
class DoorManagerCreationException : BravotoException()
