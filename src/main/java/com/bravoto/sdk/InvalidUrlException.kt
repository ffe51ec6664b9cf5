/*
 * Subclass of BravotoException that adds no state or behavior.
 */
package com.bravoto.sdk

class InvalidUrlException : BravotoException()
