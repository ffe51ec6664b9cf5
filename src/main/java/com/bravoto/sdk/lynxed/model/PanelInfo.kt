/*
 * Immutable value pairing a panel name with an optional IP address string.
 */
package com.bravoto.sdk.lynxed.model

data class PanelInfo(val ipAddress: String?, val name: String)
