package com.bravoto.sdk

/**
 * A group call dialled through the call-control API: its id and the address to join it at.
 */
class CallInfo(val linphoneId: Long, val address: String)
