/*
 * Declares a single module-internal integer constant, MAX_UID, set to 100000.
 */
package com.bravoto.sdk.lynxed.model

internal const val MAX_UID = 100000
