package com.bravoto.sdk

/**
 * The pairing zip file could not be downloaded.
 */
class NotDownloadedZipException : BravotoException()
