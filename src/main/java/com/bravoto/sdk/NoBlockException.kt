package com.bravoto.sdk

/**
 * The device holds no block, so its home cannot be picked from the installation's configuration.
 */
class NoBlockException : BravotoException()
