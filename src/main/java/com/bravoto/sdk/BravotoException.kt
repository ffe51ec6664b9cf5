/*
 * Open, memberless Exception base carrying no message or cause; the exceptions below extend it.
 */
package com.bravoto.sdk

open class BravotoException : Exception()
