package com.bravoto.sdk

import com.bravoto.sdk.common.BravotoApp
import com.bravoto.sdk.lynxed.util.ProcessDispatcher

/**
 * Marks pairing as in progress, then hands the work to a background process whose handle is kept
 * in BravotoApp.
 */
internal class BravotoSDKManagerPerformPairingRunnable(val manager: BravotoSDKManager, val pairingListener: BravotoSDKManager.BravotoSDKManagerPairingListener?)  : Runnable{


    override fun run(){
        manager.pairing = true
        // Read before the background task starts, so the result handler gets the paired state from
        // before this attempt.
        val paired = manager.isPaired()
        // The pairing process is given 30 seconds to complete
        val processDispatcher = ProcessDispatcher.dispatchBackgroundProcess(PerformPairingBackgroundTask(this), PerformPairingResultHandler(this, paired), 30000L)
        BravotoApp.pairingProcess = processDispatcher
    }

}
