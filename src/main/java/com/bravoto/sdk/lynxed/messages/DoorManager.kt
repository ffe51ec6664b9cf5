/*
 * Forwards panel listing, relay lookup for a panel and door opening to a DoorHandler built from
 * the key and IP given at construction, returning its results unchanged.
 */
package com.bravoto.sdk.lynxed.messages

import com.bravoto.sdk.lynxed.model.PanelInfo
import com.bravoto.sdk.lynxed.model.PanelRelay

class DoorManager(val desKey: String,
                  val vivoIp: String) {
    private val handler = DoorHandler(desKey, vivoIp)

    internal fun getRelays(panelInfo: PanelInfo): List<PanelRelay> {
        return handler.getRelays(panelInfo)
    }

    internal fun getPanels(): List<PanelInfo> {
        return handler.getPanels()
    }

    internal fun openDoor(panelRelay: PanelRelay): Boolean {
       return handler.openDoor(panelRelay)
    }

}
