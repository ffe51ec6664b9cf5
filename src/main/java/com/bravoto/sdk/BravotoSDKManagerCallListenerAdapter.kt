/*
 * Relays both call-manager call events to an optional SDK call listener; when the listener is null
 * both do nothing.
 */
package com.bravoto.sdk

import com.bravoto.sdk.lynxed.linphone_wrapper.CallManager

internal class BravotoSDKManagerCallListenerAdapter(private var listener: BravotoSDKManager.BravotoSDKManagerCallListener?) : CallManager.Listener.Call {

    override fun incomingCallWillStartStreaming(){
        listener?.incomingCallWillStartStreaming()
    }

    override fun callCancelled(){
        listener?.callCancelled()
    }
}
