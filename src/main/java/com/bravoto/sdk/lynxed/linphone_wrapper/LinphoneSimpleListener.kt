/*
 * Groups the callback interfaces for phone-engine events. Each nested interface extends this
 * marker, so one collection typed LinphoneSimpleListener can hold every kind. CallManager, for
 * one, implements only the call-state kind and registers it through LinphoneManager.addListener.
 */
package com.bravoto.sdk.lynxed.linphone_wrapper

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import org.linphone.core.LinphoneCall
import org.linphone.core.LinphoneCore

/**
 * Marker of the listeners LinphoneManager keeps; each nested kind hears one sort of event.
 */
interface LinphoneSimpleListener {

    interface ConnectivityChangedListener : LinphoneSimpleListener {
        fun onConnectivityChanged(context: Context, networkInfo: NetworkInfo?, connectivityManager: ConnectivityManager)
    }

    interface LinphoneOnAudioChangedListener : LinphoneSimpleListener {
        /**
         * Where the call audio is routed: the loudspeaker or the earpiece.
         */
        enum class AudioState { SPEAKER, EARPIECE }

        fun onAudioStateChanged(state: AudioState)
    }

    interface LinphoneOnCallEncryptionChangedListener : LinphoneSimpleListener {
        fun onCallEncryptionChanged(call: LinphoneCall, encrypted: Boolean, authenticationToken: String)
    }

    /**
     * CallManager's implementation handles IncomingReceived, Connected, CallEnd and Error, and
     * ignores every other state.
     */
    interface LinphoneOnCallStateChangedListener : LinphoneSimpleListener {
        fun onCallStateChanged(call: LinphoneCall, state: LinphoneCall.State, message: String)
    }

    interface LinphoneOnDTMFReceivedListener : LinphoneSimpleListener {
        fun onDTMFReceived(call: LinphoneCall, dtmf: Int)
    }

    /**
     * Unlike the single-event kinds, one implementer of this interface receives many events. They
     * are global and call state, encryption, status text, and three refusals of a new outgoing
     * call: a wrong destination address, no call parameters, or a call already in progress.
     */
    interface LinphoneServiceListener : LinphoneSimpleListener {
        fun onGlobalStateChanged(state: LinphoneCore.GlobalState, message: String)
        fun onCallStateChanged(call: LinphoneCall, state: LinphoneCall.State, message: String)
        fun onCallEncryptionChanged(call: LinphoneCall, encrypted: Boolean, authenticationToken: String)
        fun onDisplayStatus(message: String)
        fun tryingNewOutgoingCallButWrongDestinationAddress()
        fun tryingNewOutgoingCallButCannotGetCallParameters()
        fun tryingNewOutgoingCallButAlreadyInCall()
    }
}
