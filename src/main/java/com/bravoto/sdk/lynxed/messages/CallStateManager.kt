/*
 * Forwards call start and decline requests for a panel IP to a CallStateHandler built once from
 * the constructor values, returning its Boolean result unchanged.
 */
package com.bravoto.sdk.lynxed.messages

class CallStateManager(val desKey: String,
                       val vpnIp: String,
                       val pushToken: String,
                       val vivoIp: String,
                       val rlynxIp: String) {

    private var handler = CallStateHandler(desKey, vpnIp, pushToken, vivoIp, rlynxIp)

    internal fun startConnection(panelIp: String): Boolean {
        return handler.startConnection(panelIp)
    }

    internal fun declineConnection(panelIp: String): Boolean {
        return handler.declineConnection(panelIp)
    }
}
