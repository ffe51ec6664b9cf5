package com.bravoto.sdk

/**
 * Process-wide call presentation state: whether a snapshot of the caller was asked for.
 */
class Linphone private constructor() {

    class Presenter {
        @Volatile
        var isTakingSnapshot = false
    }

    val presenter = Presenter()

    companion object {
        private val instance = Linphone()

        fun getInstance() = instance
    }
}
