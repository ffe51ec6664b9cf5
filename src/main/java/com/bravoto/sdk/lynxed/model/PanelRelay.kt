/*
 * Immutable value naming a relay and optionally linking it to its PanelInfo.
 */
package com.bravoto.sdk.lynxed.model

data class PanelRelay(val name: String, val panelInfo: PanelInfo?)
