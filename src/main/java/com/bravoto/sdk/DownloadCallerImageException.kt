/*
 * Carries no message or cause, so callers can only match on its type.
 */
package com.bravoto.sdk

class DownloadCallerImageException : BravotoException()
