/*
 * Module-internal BravotoException subclass that adds no state or behavior.
 */
package com.bravoto.sdk

internal class PairingStatusException : BravotoException()
