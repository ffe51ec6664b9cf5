package com.bravoto.sdk

import com.bravoto.sdk.interactors.SDKAPIInteractor

/**
 * A block of the installation and its homes.
 */
class BlockInfo(val name: String, val homes: List<SDKAPIInteractor.HomeInfo>)
