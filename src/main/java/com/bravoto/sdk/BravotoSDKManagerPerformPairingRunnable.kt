package com.bravoto.sdk

import com.bravoto.sdk.common.BravotoApp
import com.bravoto.sdk.lynxed.messages.PairStatusManager
import com.bravoto.sdk.lynxed.util.ProcessDispatcher

/**
 * The pairing action of BravotoSDKManager: doPairing and performPairing run it.
 */
typealias PairingAction = BravotoSDKManagerPerformPairingRunnable

/**
 * Marks pairing as in progress, then hands the work to a background process whose handle is kept
 * in BravotoApp.
 */
class BravotoSDKManagerPerformPairingRunnable(val manager: BravotoSDKManager, val pairingListener: BravotoSDKManager.BravotoSDKManagerPairingListener? = null)  : Runnable{


    override fun run(){
        manager.pairing = true
        // Read before the background task starts, so the result handler gets the paired state from
        // before this attempt.
        val paired = manager.isPaired
        execute(BravotoSDKManager.PairingStatusRequest(this), BravotoSDKManager.PairingResultHandler(this, paired))
    }

    /**
     * Asks for the pair status in the background and hands the result to the handler; the pairing
     * process is given 30 seconds to complete.
     */
    fun execute(request: () -> PairStatusManager.Status, handler: (Any?) -> Unit) {
        val processDispatcher = ProcessDispatcher.dispatchBackgroundProcess(request, handler, 30000L)
        BravotoApp.pairingProcess = processDispatcher
    }

}
