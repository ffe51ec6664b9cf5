package com.bravoto.sdk.linphone

/**
 * Who is calling: a door panel or the PMU (the building's guard unit).
 */
class Caller {
    enum class Type { PMU, Panel }

    var name: String? = null
    var type: Type? = null
    var address: String? = null
}
