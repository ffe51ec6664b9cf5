/*
 * Asks a PairStatusHandler, built once from the constructor's key, VPN IP, credentials and device
 * details, for a pairing status as a raw integer. It then maps that integer onto the Status enum.
 */
package com.bravoto.sdk.lynxed.messages

import com.bravoto.sdk.license.model.PrivateLicense

class PairStatusManager(val desKey: String,
                        val ipVpn: String,
                        val userName: String,
                        val password: String,
                        val deviceName: String,
                        val pushToken: String,
                        val appId: String) {

    private val handler = PairStatusHandler(desKey, ipVpn, userName, password, deviceName, pushToken, appId)

    enum class Status(val value: Int) {
        Paired(200),
        Pairing(202),
        InvalidRequestParams(400),
        NotPaired(403),
        InvalidVPN(407),
        EmptyResponse(501),
        ServiceUnavailable(503),
        Timeout(504),
        Error(-1);

        companion object {

            /**
             * Unlisted codes fall to Error, so replies of 500 or 404 give Error just as -1 does.
             */
            internal fun parseStatus(id: Int): Status {
                return when(id) {
                    200 -> Paired
                    202 -> Pairing
                    400 -> InvalidRequestParams
                    403 -> NotPaired
                    407 -> InvalidVPN
                    501 -> EmptyResponse
                    503 -> ServiceUnavailable
                    504 -> Timeout
                    else -> Error
                }
            }
        }
    }

    /**
     * The handler's integer is mapped, not checked: for example, 407 returns InvalidVPN and 200
     * returns Paired.
     */
    internal fun requestPairStatus(destinationIp: String, type: PrivateLicense.TypeCapability): Status {
        val status = handler.requestPairStatus(destinationIp, type)
        return Status.parseStatus(status)
    }

}
