package com.bravoto.sdk.common

/**
 * Listener for BravotoCall actions
 */
interface BravotoCall {

    /**
     * Listener for incoming call actions. A class implementing it will have to implement all the methods.
     */
    interface IncomingCallListener {
        /**
         * Called when the user answers or declines the incoming call.
         */
        fun onAnswerAction()
        fun onDeclineAction()
    }

    /**
     * Listener for established call actions. A class implementing it will have to implement all the methods.
     */
    interface AnsweredCallListener {
        /**
         * Called when the call is hung up, fails or ends.
         */
        fun hungup()
        fun onFailedCall()
        fun finalizedCall()
    }

}
