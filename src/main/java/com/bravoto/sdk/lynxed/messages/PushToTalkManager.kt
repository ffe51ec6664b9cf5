/*
 * Forwards push-to-talk toggles for a panel IP to a PushToTalkHandler built from the key.
 */
package com.bravoto.sdk.lynxed.messages

class PushToTalkManager(val deskey: String) {

    private val handler = PushToTalkHandler(deskey)

    internal fun setPushToTalkEnabled(panelIp: String, enabled: Boolean) {
        handler.setPushToTalkEnabled(panelIp, enabled)

    }
}
