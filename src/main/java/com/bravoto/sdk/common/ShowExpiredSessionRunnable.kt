/*
 * Runs the expired-session dialog; posted to the main thread on 401 responses.
 */
package com.bravoto.sdk.common

import com.bravoto.sdk.license.interaction.AuthorizeAPIInteractor

internal object ShowExpiredSessionRunnable : Runnable {
    override fun run() {
        AuthorizeAPIInteractor.showExpiredSessionDialog()
    }
}
