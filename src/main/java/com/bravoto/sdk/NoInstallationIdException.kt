package com.bravoto.sdk

/**
 * The device holds no installation id, so the installation's configuration cannot be asked for.
 */
class NoInstallationIdException : BravotoException()
