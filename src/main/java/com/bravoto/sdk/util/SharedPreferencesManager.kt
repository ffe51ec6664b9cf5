/*
 * Keeps the SDK's settings and state in the app's default SharedPreferences, one fixed key per
 * value. Every accessor fetches the default preferences for the stored context on each call, and
 * every setter saves with apply(). Most members are plain get/set pairs with fixed defaults, while
 * a few convert the value: an expiration Date is kept as epoch milliseconds, the licence as JSON
 * and the device token as Base64. Group operations build on those pairs: setVpnData and getVpnData
 * move a VpnData through fifteen keys, and clearData with removeVPNConfiguration resets whole
 * groups. The audio setters also write into the Linphone config and raise a shared flag, which
 * populateAdvancedData and updateValues clear after syncing that config.
 */
package com.bravoto.sdk.util

import android.content.Context
import android.util.Base64

import androidx.preference.PreferenceManager

import com.bravoto.sdk.BravotoSDKManager
import com.bravoto.sdk.common.BravotoApp
import com.bravoto.sdk.keychain.KeyChainManager
import com.bravoto.sdk.license.model.PrivateLicense
import com.bravoto.sdk.lynxed.linphone_wrapper.LinphoneManager
import com.bravoto.sdk.vpn.VpnData

import java.io.File
import java.util.Date

/**
 * This class has all the shared preferences used by SDK
 *
 * @constructor This is the constructor that is built from the [context]
 */
internal class SharedPreferencesManager(private val context: Context) {

    /**
     * This returns the device token. The token is stored as a Base64 [String]
     *
     * @return [String] - The stored device token
     */
    fun getDeviceTokenString(): String? {
        // Returns the Base64 text written by setDeviceToken, or null when no token was ever
        // stored, so callers must decode it to get the original bytes back.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_DEVICE_TOKEN, null)
    }
    private var deviceTokenString: String? = null
    private var password: ByteArray? = null


    /**************************** APP INFORMATION ****************************/

    /**
     * This returns the currently installed app version
     *
     * @return String version - Version installed
     */
    fun getAppVersion(): String =
            (PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_APP_VERSION, "0")
                    ?: "0")

    /**
     * This saves the currently installed app version
     *
     * @param value [String] - The version you want to store
     */
    fun setAppVersion(value: String) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // A getter called right after sees the new value, but no result or failure of the disk
        // write is reported here.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_APP_VERSION, value).apply()
    }

    /**************************** VALIDATION INFORMATION ****************************/

    /** GUEST MODE **/
    /**
     * Validation guest mode
     */
    fun getMobileToken(): String? = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_MOBILE_TOKEN, "")

    /**
     * SharedPreferences treats putString with null as a removal of the key, so after
     * setMobileToken(null) the getter returns its empty-string default, not null.
     */
    fun setMobileToken(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_MOBILE_TOKEN, value).apply()
    }

    /**
     * Validation last access
     */
    fun getExpiration(): Date? {
        // -1 is the marker for "no expiration stored"; a missing key falls back to it.
        val time = PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_EXPIRATION, -1)
        // A stored 5000 becomes Date(5000), while -1 gives null. A Date whose time is exactly -1
        // would therefore read back as null.
        return if (time == -1L) null else time.let { Date(it) }
    }

    /**
     * Null removes the key instead of storing a marker, so getExpiration then returns null through
     * its -1 default.
     */
    fun setExpiration(value: Date?) {
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        defaultSharedPreferences.edit().apply {
            // The remove or put is queued on one editor and only takes effect with the apply() on
            // the editor that apply{} returns.
            if (value == null) remove(KEY_EXPIRATION) else putLong(KEY_EXPIRATION, value.time)
        }.apply()
    }

    /**
     * Validation license code
     */
    fun getLicenseCode(): String? =
            PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_LICENSE_CODE, null)

    /**
     * Passing null removes the key, so getLicenseCode returns null again.
     */
    fun setLicenseCode(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_LICENSE_CODE, value).apply()
    }

    /**
     * Validation authorized
     */
    fun isAuthorized(): Boolean =
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_AUTHORIZED, false)

    /**
     * Defaults to false when unset. The group resets done by clearData leave this flag untouched.
     */
    fun setAuthorized(value: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_AUTHORIZED, value).apply()
    }

    /**
     * Validation checked
     */
    fun getChecked(): Boolean =
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_CHECKED, false)

    /**
     * removeValidationLicense sets this back to false as part of clearData.
     */
    fun setChecked(value: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_CHECKED, value).apply()
    }

    /**************************** LICENSING INFORMATION ****************************/

    /**
     * Licence installation ID
     */
    fun getInstallationId(): String? =
            PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_INSTALLATION_ID, null)

    /**
     * Cleared to null by removeValidationLicense, which removes the key.
     */
    fun setInstallationId(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_INSTALLATION_ID, value).apply()
    }


    /**
     * Licence building
     */
    fun getBuilding(): String? =
            PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_BUILDING, null)

    /**
     * As with the other nullable string setters, null removes the key and the getter falls back to
     * null.
     */
    fun setBuilding(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_BUILDING, value).apply()
    }

    /**
     * Licence apartment number
     */
    fun getApartmentNumber(): String? =
            PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_APARTMENT_NUMBER, null)

    fun setApartmentNumber(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_APARTMENT_NUMBER, value).apply()
    }

    /**
     * Licence phone
     */
    fun getPhone(): String? =
            PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PHONE, null)

    fun setPhone(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_PHONE, value).apply()
    }

    /**
     * Licence email
     */
    fun getEmail(): String? =
            PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_EMAIL, null)

    fun setEmail(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_EMAIL, value).apply()
    }

    /**
     * Licence name
     */
    fun getName(): String? =
            PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_NAME, null)

    fun setName(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_NAME, value).apply()
    }

    /**
     * Licence last name
     */
    fun getLastName(): String? =
            PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_LAST_NAME, null)

    fun setLastName(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_LAST_NAME, value).apply()
    }

    /**
     * Licence country
     */
    fun getCountry(): String? =
            PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_COUNTRY, null)

    fun setCountry(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_COUNTRY, value).apply()
    }

    /**************************** LICENSE MANAGEMENT ****************************/

    /**
     * Returns the stored licence
     */
    fun getLicense(): PrivateLicense? {
        // The licence is stored as the JSON text produced by PrivateLicense.toJsonString in
        // setLicense.
        val license = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_LICENSE, null)
        // PrivateLicense.parse is only reached when a string is present; an absent key gives null
        // without parsing.
        return if (license != null) PrivateLicense.parse(license) else null
    }

    /**
     * Null leaves the licence key absent, so getLicense returns null. Any other value replaces the
     * stored JSON.
     */
    fun setLicense(value: PrivateLicense?) {
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        defaultSharedPreferences.edit().apply {
            // The key is removed first so that a null argument leaves nothing behind in that
            // single edit.
            remove(KEY_LICENSE)
            // The JSON written here is the form getLicense hands to PrivateLicense.parse.
            if (value != null) putString(KEY_LICENSE, value.toJsonString())
        }.apply()
    }

    /**************************** COMMUNICATION MANAGEMENT ****************************/

    /**
     * Returns the number of missing calls
     */
    fun getMissingCalls(): Int =
            PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_MISSING_CALLS, 0)

    /**
     * Defaults to 0 when unset, and clearData writes 0 back explicitly.
     */
    fun setMissingCalls(value: Int) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_MISSING_CALLS, value).apply()
    }

    /**
     * deskey
     */
    fun getDesKey(): String? =
            PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_DES_KEY, null)

    /**
     * Part of the VpnData set. setVpnData writes it, getVpnData reads it, and
     * removeVPNConfiguration clears it.
     */
    fun setDesKey(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_DES_KEY, value).apply()
    }

    /**
     * Video IP
     */
    fun getVivoIP(): String? =
            PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_VIVO_IP, null)

    /**
     * Holds the host address text taken from VpnData.ipVivo in setVpnData. getVpnData passes it
     * back through setIpVivo.
     */
    fun setVivoIP(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_VIVO_IP, value).apply()
    }

    /**
     * Rlynx
     */
    fun getRlynx(): String? =
            PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_RLYNX, null)

    /**
     * This key is separate from rlynx_ip. setVpnData and getVpnData use getRlynxIp and setRlynxIp,
     * never this pair.
     */
    fun setRlynx(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_RLYNX, value).apply()
    }

    /**
     * Stores the device token encoded in Base64
     */
    internal fun setDeviceToken(deviceToken: ByteArray) {
        // Base64.DEFAULT output can contain line breaks; Base64.decode accepts them when the token
        // is read back from getDeviceTokenString.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(KEY_DEVICE_TOKEN, Base64.encodeToString(deviceToken, Base64.DEFAULT)).apply()
    }

    fun getVideoQualityWifi(): Int {
        // When nothing is stored, this returns BravotoSDKManager.Quality.HIGH.value, so the raw
        // int is compared against that enum's values.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_VIDEO_QUALITY_WIFI, BravotoSDKManager.Quality.HIGH.value)
    }

    fun setVideoQualityWifi(value: Int) {
        // run{} makes the editor the receiver, so the put and apply() both act on the same edit.
        PreferenceManager.getDefaultSharedPreferences(context).edit().run {
            putInt(KEY_VIDEO_QUALITY_WIFI, value)
            apply()
        }
    }

    fun getVideoQuality3G(): Int {
        // The default for this connection type is Quality.MEDIUM.value, one step apart from the
        // Wi-Fi default.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_VIDEO_QUALITY_3G, BravotoSDKManager.Quality.MEDIUM.value)
    }

    fun setVideoQuality3G(value: Int) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().run {
            putInt(KEY_VIDEO_QUALITY_3G, value)
            apply()
        }
    }

    /**************************** SIP MANAGEMENT ****************************/

    /**
     * Returns if Sip is paired
     */
    fun isPaired(): Boolean {
        // False until setPaired(true); removeVPNConfiguration sets it back to false first of all.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_IS_PAIRED, false)
    }

    fun setPaired(value: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_IS_PAIRED, value).apply()
    }

    /**
     * Returns the volume when the hands free is being used
     */
    fun getMicroHandsFree(): Float {
        // Returns 0f when no volume has been saved for hands-free use.
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(KEY_MICRO_HANDSFREE, 0f)
    }

    fun setMicroHandsFree(value: Float) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().run {
            putFloat(KEY_MICRO_HANDSFREE, value)
            apply()
        }
    }

    /**
     * Returns the volume when a headset is being used
     */
    fun getMicroHeadset(): Float {
        // Returns 0f when no volume has been saved for headset use.
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(KEY_MICRO_HEADSET, 0f)
    }

    fun setMicroHeadset(value: Float) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().run {
            putFloat(KEY_MICRO_HEADSET, value)
            apply()
        }
    }

    /**
     * Returns if CLUF has been accepted
     */
    fun isClufAccepted(): Boolean {
        // Defaults to false, so a fresh install reports that it has not been accepted.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_IS_CLUF_ACCEPTED, false)
    }

    fun setClufAccepted(value: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_IS_CLUF_ACCEPTED, value).apply()
    }

    fun isPushToTalk(): Boolean {
        // Defaults to false when never set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_PUSH_TO_TALK, false)
    }

    fun setPushToTalk(value: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_PUSH_TO_TALK, value).apply()
    }

    fun isPushRegistered(): Boolean {
        // clearData writes false here, so the flag starts over after data is cleared.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_IS_PUSH_REGISTERED, false)
    }

    fun setPushRegistered(value: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_IS_PUSH_REGISTERED, value).apply()
    }

    /**************************** PHONE CALL ****************************/

    /**
     * Returns the user's name
     */
    fun getUserName(): String? {
        // Returns null when no user name has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_USER_NAME, null)
    }

    fun setUserName(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_USER_NAME, value).apply()
    }

    /**
     * Password storage is not implemented
     */
    internal fun setPassword(password: String) {
        TODO()
    }

    fun getPassword(): ByteArray {
        TODO()
    }

    /**
     * Returns the token id
     */
    fun getTokenId(): String? {
        // Unlike most string getters here, the default is an empty string. After setTokenId(null)
        // removes the key, this returns "" rather than null.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_TOKEN_ID, "")
    }

    fun setTokenId(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_TOKEN_ID, value).apply()
    }

    /**************************** VPN GET AND SET VALUES ****************************/

    /**
     * Returns the id where the vpn profile Id is stored
     */
    fun getVpnProfileId(): Long {
        // -1 means "no profile". setVpnProfileId never stores values of zero or below, so the
        // getter only ever returns -1 or a positive id.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_VPN_PROFILE_ID, -1)
    }

    /**
     * Example: setVpnProfileId(42) stores 42. setVpnProfileId(0) or (-1) removes the key, so the
     * getter then returns -1.
     */
    fun setVpnProfileId(value: Long) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().apply {
            // The removal makes sure a non-positive value leaves no old id behind within the same
            // edit.
            remove(KEY_VPN_PROFILE_ID)
            if (value > 0) putLong(KEY_VPN_PROFILE_ID, value)
        }.apply()
    }

    /**
     * Returns if is active
     */
    fun isAppActive(): Boolean {
        // Defaults to false when unset.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_APP_ACTIVE, false)
    }

    fun setAppActive(value: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_APP_ACTIVE, value).apply()
    }

    /**
     * Returns the P12 path
     */
    fun getP12Path(): String? {
        // removeVPNConfiguration deletes the file at this path, if it exists, before clearing the
        // stored path.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_P12_PATH, null)
    }

    fun setP12Path(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_P12_PATH, value).apply()
    }

    /**
     * Returns the VPN IP
     */
    fun getVpnIp(): String? {
        // This key is not part of the VpnData fields moved by setVpnData and getVpnData;
        // removeVPNConfiguration clears it.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_VPN_IP, null)
    }

    fun setVpnIp(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_VPN_IP, value).apply()
    }

    /**
     * Returns the Video user
     */
    fun getVivoUser(): String? {
        // Filled from VpnData.username by setVpnData and read back into it by getVpnData.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_VIVO_USER, null)
    }

    fun setVivoUser(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_VIVO_USER, value).apply()
    }

    /**
     * Returns the Video Devive name
     */
    fun getDeviceName(): String? {
        // Stored under the vivo_device_name key, which is separate from the custom_device_name key
        // used by getCustomDeviceName.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_VIVO__DEVICE_NAME, null)
    }

    fun setDeviceName(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_VIVO__DEVICE_NAME, value).apply()
    }

    /**
     * Return the device id
     */
    fun getDeviceId(): String? {
        // Not cleared by clearData or removeVPNConfiguration, so it outlives a VPN reset.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_DEVICE_ID, null)
    }

    fun setDeviceId(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_DEVICE_ID, value).apply()
    }

    /**
     * Return the Hardware id
     */
    fun getHardwareId(): String? {
        // Like the device id, this survives clearData.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_HARDWARE_ID, null)
    }

    fun setHardwareId(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_HARDWARE_ID, value).apply()
    }


    /**
     * Return the custom device name
     */
    fun getCustomDeviceName(): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_CUSTOM__DEVICE_NAME, null)
    }

    fun setCustomDeviceName(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_CUSTOM__DEVICE_NAME, value).apply()
    }

    /**
     * Return the Video password
     */
    fun getVivoPassword(): String? {
        // Filled from VpnData.password by setVpnData and cleared by removeVPNConfiguration.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_VIVO_PASSWORD, null)
    }

    fun setVivoPassword(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_VIVO_PASSWORD, value).apply()
    }

    /**
     * Return the Rlynx IP
     */
    fun getRlynxIp(): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_RLYNX_IP, null)
    }

    fun setRlynxIp(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_RLYNX_IP, value).apply()
    }

    /**
     * Return the Wan IP
     */
    fun getWanIp(): String? {
        // setVpnData stores the hostAddress text of VpnData.wanIp, or removes the key when that
        // address is null.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_WAN_IP, null)
    }

    fun setWanIp(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_WAN_IP, value).apply()
    }

    /**
     * Return the netmask of the VPN
     */
    fun getWannetMask(): String? {
        // Stored as address text in the same way as the WAN IP.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_WANNETMASK_IP, null)
    }

    fun setWannetMask(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_WANNETMASK_IP, value).apply()
    }

    /**
     * Return if Should use a Wan IP value
     */
    fun getUseWanIpConnection(): Boolean {
        // Defaults to false when unset.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_USE_WAN_IP_CONNECTION, false)
    }

    fun setUseWanIpConnection(value: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_USE_WAN_IP_CONNECTION, value).apply()
    }

    /**
     * Returns if the VPN data should be cleared
     */
    fun getShouldClearVPNData(): Boolean {
        // This is the only boolean here whose default is true, so an unset key reads as "clear the
        // VPN data".
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_SHOULD_CLEAR_VPN_DATA, true)
    }

    fun setShouldClearVPNData(value: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_SHOULD_CLEAR_VPN_DATA, value).apply()
    }

    /**
     * Returns if the default gateway has been restored
     */
    fun getDefaultGatewayRestored(): Boolean {
        // Defaults to false, and no reset routine in this class touches it.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_DEFAULT_GATEWAY_RESTORED, false)
    }

    fun setDefaultGatewayRestored(value: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_DEFAULT_GATEWAY_RESTORED, value).apply()
    }

    /**
     * Returns the default gateway
     */
    fun getDefaultGateway(): String? {
        // Returns null when no gateway is stored; clearData leaves it in place.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_DEFAULT_GATEWAY, null)
    }

    fun setDefaultGateway(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_DEFAULT_GATEWAY, value).apply()
    }

    /**
     * Returns the local gateway
     */
    fun getLocalGateway(): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_LOCAL_GATEWAY, null)
    }

    fun setLocalGateway(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_LOCAL_GATEWAY, value).apply()
    }

    /**
     * Returns the Host VPN
     */
    fun getVpnHost(): String? {
        // Set from VpnData.hostVPN and cleared by removeVPNConfiguration.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_HOST_VPN, null)
    }

    fun setVpnHost(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_HOST_VPN, value).apply()
    }

    /**
     * Returns the VPN Lynxed Server
     */
    fun getVpnLynxedServer(): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_VPN_LYNXED_SERVER, null)
    }

    fun setVpnLynxedServer(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_VPN_LYNXED_SERVER, value).apply()
    }

    /**
     * Returns the local address
     */
    fun getVpnLocal(): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_VPN_LOCAL, null)
    }

    fun setVpnLocal(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_VPN_LOCAL, value).apply()
    }

    /**
     * Returns the remote address
     */
    fun getVpnRemote(): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_VPN_REMOTE, null)
    }

    fun setVpnRemote(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_VPN_REMOTE, value).apply()
    }

    /**
     * Returns the VPN Installation data
     */
    fun getVpnInstallation(): String? {
        // removeValidationLicense clears this, while removeVPNConfiguration does not.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_VPN_INSTALLATION, null)
    }

    fun setVpnInstallation(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_VPN_INSTALLATION, value).apply()
    }

    /**
     * Returns the VPN block
     */
    fun getVpnBlock(): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_VPN_BLOCK, null)
    }

    fun setVpnBlock(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_VPN_BLOCK, value).apply()
    }

    /**
     * Returns the VPN Home Number
     */
    fun getVpnHomeNumber(): String? {
        // Part of the VpnData transfer; removeValidationLicense clears it.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_VPN_HOME_NUMBER, null)
    }

    fun setVpnHomeNumber(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_VPN_HOME_NUMBER, value).apply()
    }

    /**
     * Returns if VPN Private Key Name has been selected
     */
    fun isPrivateKeySelected(): Boolean {
        // removeVPNConfiguration resets this to false together with clearing the key name.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_PRIVATE_KEY_SELECTED, false)
    }

    fun setPrivateKeySelected(value: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_PRIVATE_KEY_SELECTED, value).apply()
    }

    /**
     * Returns the VPN Private Key Name
     */
    fun getPrivateKeyName(): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PRIVATE_KEY_NAME, null)
    }

    fun setPrivateKeyName(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_PRIVATE_KEY_NAME, value).apply()
    }

    /**
     * Returns the VPN Certificate Name
     */
    fun getVpnCertificateName(): String? {
        // The fallback argument is evaluated before getString runs, so
        // KeyChainManager.getVpnCertificateName() is called on every read, even when a stored name
        // is present.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_VPN_CERTIFICATE_NAME, KeyChainManager.getVpnCertificateName())
    }

    fun setVpnCertificateName(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_VPN_CERTIFICATE_NAME, value).apply()
    }

    /**
     * Returns if ECO cancellation is enabled or not
     */
    fun getEcoCancellationEnabled(): Boolean {
        // Defaults to false when unset.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ECO_CANCELLATION_ENABLED, false)
    }

    fun setEcoCancellationEnabled(enabled: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_ECO_CANCELLATION_ENABLED, enabled).apply()
        // The same constant serves as the preference key and as the key in the config's "sound"
        // section. If there is no LinphoneManager instance, core or config, the safe calls skip
        // this write and only the preference is saved.
        LinphoneManager.getInstance()?.linphoneCore?.config?.setBool("sound", KEY_ECO_CANCELLATION_ENABLED, enabled)
        // The flag is raised even when the config write was skipped, so the next updateValues
        // still runs a sync.
        changedAdvancedSettings = true
    }

    /**
     * Returns the eco cancellation delay. By default it will give 100
     */
    fun getEcoCancellationDelay(): Int {
        // Defaults to 100 when no delay has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_ECO_CANCELLATION_DELAY, 100)
    }

    fun setEcoCancellationDelay(value: Int) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_ECO_CANCELLATION_DELAY, value).apply()
        // The config receives the same int that was just saved, under the "sound" section.
        LinphoneManager.getInstance()?.linphoneCore?.config?.setInt("sound", KEY_ECO_CANCELLATION_DELAY, value)
        changedAdvancedSettings = true
    }

    /**
     * Returns the eco cancellation tail length
     */
    fun getEcoCancellationTailLength(): Int {
        // Defaults to 60 when no tail length has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_ECO_TAIL_LENGTH, 60)
    }

    fun setEcoCancellationTailLength(value: Int) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_ECO_TAIL_LENGTH, value).apply()
        LinphoneManager.getInstance()?.linphoneCore?.config?.setInt("sound", KEY_ECO_TAIL_LENGTH, value)
        changedAdvancedSettings = true
    }

    /**
     * Returns if noise gate is enabled or not
     */
    fun getNoiseGateEnabled(): Boolean {
        // Defaults to false when unset.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_NOISE_GATE_ENABLED, false)
    }

    fun setNoiseGateEnabled(enabled: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_NOISE_GATE_ENABLED, enabled).apply()
        LinphoneManager.getInstance()?.linphoneCore?.config?.setBool("sound", KEY_NOISE_GATE_ENABLED, enabled)
        changedAdvancedSettings = true
    }

    /**
     * Returns the noise gate value
     */
    fun getNoiseGateValue(): Float {
        // Defaults to 0.005f when no threshold has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(KEY_NOISE_GATE_VALUE, 0.005f)
    }

    fun setNoiseGateValue(value: Float) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(KEY_NOISE_GATE_VALUE, value).apply()
        LinphoneManager.getInstance()?.linphoneCore?.config?.setFloat("sound", KEY_NOISE_GATE_VALUE, value)
        changedAdvancedSettings = true
    }

    fun getListHotspots(): Set<String>? {
        // Returns null when nothing is stored. Under the SharedPreferences contract the returned
        // set must not be modified; copy it before changing it.
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet(KEY_LIST_MAC_HOTSPOTS, null)
    }

    fun setListHotspots(value: Set<String>?) {
        // A null set removes the key, so the getter returns null again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet(KEY_LIST_MAC_HOTSPOTS, value).apply()
    }

    fun getLastConnection(): Long {
        // Returns 0 when no connection time has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_LAST_CONNECTION, 0)
    }

    fun setLastConnection(value: Long) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(KEY_LAST_CONNECTION, value).apply()
    }

    fun getIncomingCallsChannelExists(): Boolean {
        // Defaults to false, so a fresh install reports that the channel does not exist yet.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_INCOMING_CHANNEL_EXISTS, false)
    }

    fun setIncomingCallsChannelExists(value: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_INCOMING_CHANNEL_EXISTS, value).apply()
    }

    fun getMissingCallsChannelExists(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_MISSING_CHANNEL_EXISTS, false)
    }

    fun setMissingCallsChannelExists(value: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_MISSING_CHANNEL_EXISTS, value).apply()
    }

    /********************************************************************************/

    /**
     * Sets the [VpnData] data needed to establish a VPN connection. The same data  will be stored to be used in any following connection attempt
     */
    internal fun setVpnData(vpnData: VpnData?) {
        // A null argument changes nothing, and the previously stored VPN values stay. For a
        // non-null one, each null field removes its key.
        vpnData?.let {
            // Addresses are kept as their hostAddress text, and a null address removes the key.
            setVivoIP(it.ipVivo?.hostAddress)
            setVivoUser(it.username)
            setDeviceName(it.deviceName)
            setVivoPassword(it.password)
            setDesKey(it.deskey)
            setRlynxIp(it.ipRlynx?.hostAddress)
            setWanIp(it.wanIp?.hostAddress)
            setWannetMask(it.wannetMask?.hostAddress)
            setVpnHost(it.hostVPN)
            setVpnLynxedServer(it.server)
            setVpnLocal(it.local)
            setVpnRemote(it.remote)
            setVpnInstallation(it.installation)
            setVpnBlock(it.block)
            setVpnHomeNumber(it.homeNumber)
        }
    }

    /**
     * Gets the [VpnData] data needed to establish a VPN connection
     */
    internal fun getVpnData(): VpnData {
        // A new VpnData is always returned, even when nothing is stored; unset fields then come
        // back null.
        val vpnData = VpnData()
        // The stored address text goes back through VpnData's own setter rather than being
        // assigned directly.
        vpnData.setIpVivo(getVivoIP())
        vpnData.username = getVivoUser()
        vpnData.deviceName = getDeviceName()
        vpnData.password = getVivoPassword()
        vpnData.deskey = getDesKey()
        // This reads rlynx_ip, the key that setVpnData writes, not the separate rlynx key.
        vpnData.setIpRlynx(getRlynxIp())
        vpnData.setWanIp(getWanIp())
        vpnData.setWannetMask(getWannetMask())
        vpnData.hostVPN = getVpnHost()
        vpnData.server = getVpnLynxedServer()
        vpnData.local = getVpnLocal()
        vpnData.remote = getVpnRemote()
        vpnData.installation = getVpnInstallation()
        vpnData.block = getVpnBlock()
        vpnData.homeNumber = getVpnHomeNumber()

        // Every read builds a fresh object, so changing it does not affect the stored preferences
        // until setVpnData is called.
        return vpnData
    }

    /**
     * This value returns if the busy mode configuration is on or off
     *
     * @return [Boolean] - It indicated if the busy mode is enabled or not
     */
    fun isBusyMode(): Boolean {
        // Defaults to false when unset.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_BUSY_MODE, false)
    }

    /**
     * This value sets if the busy mode is enabled or not
     *
     * @param value [Boolean] - Indicates if the busy mode is enabled or not
     */
    fun setBusyMode(value: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_BUSY_MODE, value).apply()
    }

    /********************************************************************************/

    internal fun clearData() {
        (BravotoApp.getContext() as BravotoApp).isConfigurationUpdated = false

        // VPN values are cleared first, then licence values. Push registration and the missed-call
        // count are reset afterwards.
        removeVPNConfiguration()
        removeValidationLicense()
        // Marks push registration as not done.
        setPushRegistered(false)
        // Resets the missed-call counter that getMissingCalls reports.
        setMissingCalls(0)
    }

    /**
     * Cleans the data related to VPN Configuration
     */
    internal fun removeVPNConfiguration() {

        // Initial state
        setPaired(false)

        // Domotic values
        setVpnIp(null)
        // VPN addresses and the des key are cleared by removing their keys through null.
        setVivoIP(null)
        setDesKey(null)

        // VPN values
        getP12Path()?.let { if (File(it).exists()) File(it).delete() }
        // The stored path is cleared only after the file it points to has been deleted. Clearing
        // it first would leave no way to find the file.
        setP12Path(null)
        setRlynxIp(null)
        setWanIp(null)
        setWannetMask(null)
        setVivoPassword(null)
        setVivoUser(null)
        setDeviceName(null)
        setVpnHost(null)
        setVpnLynxedServer(null)
        setVpnRemote(null)
        setVpnLocal(null)
        // -1 fails the positive check in setVpnProfileId, so the key is removed and the getter
        // reports -1.
        setVpnProfileId(-1)
        // The key name is cleared together with the flag on the next line, so no selected state is
        // left that points to a missing name.
        setPrivateKeyName(null)
        setPrivateKeySelected(false)
        // Removing the key does not make the getter return null. getVpnCertificateName then falls
        // back to KeyChainManager.BRAVOTO_VPN_CERTIFICATE_NAME.
        setVpnCertificateName(null)
    }

    /**
     * Cleans the data related to the licence validation
     */
    private fun removeValidationLicense() {

        // Licence values
        setVpnHomeNumber(null)
        // The stored licence JSON is removed here. The authorization flag, licence code and mobile
        // token are not touched by this method.
        setLicense(null)
        // Removes the installation id; the licence contact fields such as name or email stay in
        // place.
        setInstallationId(null)
        setVpnInstallation(null)
        setVpnBlock(null)
        setVpnHomeNumber(null)

        // Validation values
        setChecked(false)
    }

    /********************************************************************************/

    internal fun populateAdvancedData() {
        // Each stored value, or its default when unset, goes back through its setter. That writes
        // it into the Linphone config and saves it as a preference. For example, with nothing
        // stored, a delay of 100 and a tail length of 60 end up in both places.
        setEcoCancellationEnabled(getEcoCancellationEnabled())
        setEcoCancellationDelay(getEcoCancellationDelay())
        setEcoCancellationTailLength(getEcoCancellationTailLength())
        setNoiseGateEnabled(getNoiseGateEnabled())
        setNoiseGateValue(getNoiseGateValue())
        // The flag raised by the five setters above is cleared here because the sync on the next
        // line covers their changes.
        changedAdvancedSettings = false
        // If there is no LinphoneManager instance, nothing is synced, but the flag has already
        // been lowered.
        LinphoneManager.getInstance()?.linphoneCore?.config?.sync()
    }

    internal fun updateValues() {
        // Runs only when an audio setter has raised the flag since the last populateAdvancedData
        // or updateValues call.
        if (changedAdvancedSettings) {
            LinphoneManager.getInstance()?.linphoneCore?.config?.sync()
            // The flag is lowered even if the sync was skipped for a missing LinphoneManager
            // instance. The app is then marked as having an updated configuration.
            changedAdvancedSettings = false
            (context.applicationContext as BravotoApp).isConfigurationUpdated = true
        }
    }

    /********************************************************************************/

    companion object {

        /**
         * This flag is kept in memory only, shared by every instance. The advanced audio setters
         * raise it, and populateAdvancedData and updateValues lower it.
         */
        @Volatile
        private var changedAdvancedSettings: Boolean = false

        //region COMMON VALUES - PRIVATE
        private const val KEY_APP_VERSION = "app_version"
        /**
         * The stored values live under these exact strings. Changing a string makes values saved
         * under the old one unreachable.
         */
        private const val KEY_TOKEN_ID = "token_id"
        private const val KEY_APP_ACTIVE = "app_active"
        //endregion

        //region VALIDATION VALUES - PRIVATE
        // Guest mode
        private const val KEY_MOBILE_TOKEN = "mobile_token"
        private const val KEY_EXPIRATION = "expiration"

        private const val KEY_LICENSE_CODE = "license_code"
        private const val KEY_AUTHORIZED = "isAuthorized"
        private const val KEY_CHECKED = "checked"
        //endregion

        //region LICENSING VALUES - PRIVATE
        private const val KEY_INSTALLATION_ID = "installation_id"

        private const val KEY_BUILDING = "building"
        private const val KEY_APARTMENT_NUMBER = "apartment_number"
        private const val KEY_PHONE = "phone"
        private const val KEY_EMAIL = "email"
        private const val KEY_NAME = "name"
        private const val KEY_LAST_NAME = "last_name"
        private const val KEY_COUNTRY = "country"
        //endregion

        //region LICENSE MANAGEMENT - PRIVATE
        private const val KEY_LICENSE = "license"
        //endregion

        //region COMMUNICATION MANAGEMENT - PRIVATE
        private const val KEY_MISSING_CALLS = "missing_calls"
        private const val KEY_DES_KEY = "des_key"
        private const val KEY_VIVO_IP = "vivo_ip"
        private const val KEY_RLYNX = "rlynx"
        private const val KEY_DEVICE_TOKEN = "device_token"
        private const val KEY_VIDEO_QUALITY_WIFI = "video_quality_wifi"
        private const val KEY_VIDEO_QUALITY_3G = "video_quality_3g"
        //endregion

        //region SIP MANAGEMENT - PRIVATE
        private const val KEY_IS_PAIRED = "is_paired"
        private const val KEY_PUSH_TO_TALK = "push_to_talk"
        //endregion

        //region PHONE CALL MANAGEMENT - PRIVATE
        private const val KEY_MICRO_HANDSFREE = "micro_handsfree"
        private const val KEY_MICRO_HEADSET = "micro_headset"
        private const val KEY_IS_CLUF_ACCEPTED = "is_cluf_accepted"
        private const val KEY_IS_PUSH_REGISTERED = "is_push_registered"
        private const val KEY_USER_NAME = "user_name"
        //endregion

        //region NEEDS TO CHECK IF USED - PRIVATE
        private const val KEY_LICENSE_MODEL = "license_model"
        private const val KEY_PASSWORD = "password"
        //endregion

        //region ADVANCED VALUES - PRIVATE
        private const val KEY_ECO_CANCELLATION_ENABLED = "echocancellation"
        /**
         * These audio constants are also used as key names in the Linphone config's "sound"
         * section, so changing one affects both stores.
         */
        private const val KEY_ECO_CANCELLATION_DELAY = "ec_delay"
        private const val KEY_ECO_TAIL_LENGTH = "ec_tail_len"
        private const val KEY_NOISE_GATE_ENABLED = "noisegate"
        private const val KEY_NOISE_GATE_VALUE = "ng_thres"
        //endregion

        //region VPN CONFIG INFORMATION - PRIVATE
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_HARDWARE_ID = "hardware_id"
        /**
         * Only positive ids are ever stored under this key; see setVpnProfileId.
         */
        private const val KEY_VPN_PROFILE_ID = "vpn_profile_id"
        private const val KEY_P12_PATH = "p12_path"
        private const val KEY_VPN_IP = "vpn_ip"
        private const val KEY_VIVO_USER = "vivo_user"
        private const val KEY_VIVO__DEVICE_NAME = "vivo_device_name"
        private const val KEY_CUSTOM__DEVICE_NAME = "custom_device_name"
        /**
         * The stored password is read and written under this exact string.
         */
        private const val KEY_VIVO_PASSWORD = "vivio_password"
        private const val KEY_RLYNX_IP = "rlynx_ip"
        private const val KEY_USE_WAN_IP_CONNECTION = "usewanipconnection"
        private const val KEY_SHOULD_CLEAR_VPN_DATA = "shouldclearvpndata"
        private const val KEY_DEFAULT_GATEWAY_RESTORED = "defaultgatewayrestored"
        private const val KEY_DEFAULT_GATEWAY = "defaultgateway"
        private const val KEY_LOCAL_GATEWAY = "localgateway"
        private const val KEY_WAN_IP = "wanip"
        private const val KEY_WANNETMASK_IP = "wannetmask"
        private const val KEY_HOST_VPN = "host_vpn"
        private const val KEY_VPN_LYNXED_SERVER = "vpn_lynxed_server"
        private const val KEY_VPN_LOCAL = "vpn_local"
        private const val KEY_VPN_REMOTE = "vpn_remote"
        private const val KEY_VPN_INSTALLATION = "vpn_installation"
        private const val KEY_VPN_BLOCK = "vpn_block"
        private const val KEY_VPN_HOME_NUMBER = "vpn_home_number"
        private const val KEY_PRIVATE_KEY_SELECTED = "private_key_selected"
        private const val KEY_PRIVATE_KEY_NAME = "private_key_name"
        private const val KEY_VPN_CERTIFICATE_NAME = "vpn_certificate_name"
        //endregion

        //region BUSY MODE - INCOMING CALLS VALUES
        private const val KEY_BUSY_MODE = "busy_mode"
        //endregion

        //region HOTSPOT - PRIVATE VALUES
        private const val KEY_LIST_MAC_HOTSPOTS = "list_mac_hotspots"
        private const val KEY_LAST_CONNECTION = "last_connection"
        //endregion

        //region NOTIFICATION CHANNELS - PRIVATE VALUES
        private const val KEY_INCOMING_CHANNEL_EXISTS = "incoming_channel_exists"
        private const val KEY_MISSING_CHANNEL_EXISTS = "missing_channel_exists"
        //endregion
    }

}

// The stored values as Kotlin properties, for the callers that read and write them so.
internal var SharedPreferencesManager.appVersion: String get() = getAppVersion(); set(value) = setAppVersion(value)
/**
 * Each property forwards to its get/set pair, so it keeps that pair's default. Here, assigning
 * null leaves the property reading as an empty string.
 */
internal var SharedPreferencesManager.mobileToken: String? get() = getMobileToken(); set(value) = setMobileToken(value)
/**
 * Assigning null removes the key, and reading gives null through the -1 marker.
 */
internal var SharedPreferencesManager.expiration: Date? get() = getExpiration(); set(value) = setExpiration(value)
internal var SharedPreferencesManager.licenseCode: String? get() = getLicenseCode(); set(value) = setLicenseCode(value)
internal var SharedPreferencesManager.isAuthorized: Boolean get() = isAuthorized(); set(value) = setAuthorized(value)
internal var SharedPreferencesManager.checked: Boolean get() = getChecked(); set(value) = setChecked(value)
internal var SharedPreferencesManager.phone: String? get() = getPhone(); set(value) = setPhone(value)
internal var SharedPreferencesManager.email: String? get() = getEmail(); set(value) = setEmail(value)
internal var SharedPreferencesManager.name: String? get() = getName(); set(value) = setName(value)
internal var SharedPreferencesManager.lastName: String? get() = getLastName(); set(value) = setLastName(value)
internal var SharedPreferencesManager.country: String? get() = getCountry(); set(value) = setCountry(value)
/**
 * Every read parses the stored JSON again, and every assignment serializes the licence again.
 */
internal var SharedPreferencesManager.license: PrivateLicense? get() = getLicense(); set(value) = setLicense(value)
internal var SharedPreferencesManager.missingCalls: Int get() = getMissingCalls(); set(value) = setMissingCalls(value)
internal var SharedPreferencesManager.desKey: String? get() = getDesKey(); set(value) = setDesKey(value)
internal var SharedPreferencesManager.vivoIP: String? get() = getVivoIP(); set(value) = setVivoIP(value)
internal var SharedPreferencesManager.videoQualityWifi: Int get() = getVideoQualityWifi(); set(value) = setVideoQualityWifi(value)
internal var SharedPreferencesManager.videoQuality3G: Int get() = getVideoQuality3G(); set(value) = setVideoQuality3G(value)
internal var SharedPreferencesManager.isPaired: Boolean get() = isPaired(); set(value) = setPaired(value)
internal var SharedPreferencesManager.microHandsFree: Float get() = getMicroHandsFree(); set(value) = setMicroHandsFree(value)
internal var SharedPreferencesManager.microHeadset: Float get() = getMicroHeadset(); set(value) = setMicroHeadset(value)
internal var SharedPreferencesManager.isClufAccepted: Boolean get() = isClufAccepted(); set(value) = setClufAccepted(value)
internal var SharedPreferencesManager.isPushToTalk: Boolean get() = isPushToTalk(); set(value) = setPushToTalk(value)
internal var SharedPreferencesManager.isPushRegistered: Boolean get() = isPushRegistered(); set(value) = setPushRegistered(value)
internal var SharedPreferencesManager.tokenId: String? get() = getTokenId(); set(value) = setTokenId(value)
/**
 * Assigning zero or a negative number reads back as -1.
 */
internal var SharedPreferencesManager.vpnProfileId: Long get() = getVpnProfileId(); set(value) = setVpnProfileId(value)
internal var SharedPreferencesManager.vpnIp: String? get() = getVpnIp(); set(value) = setVpnIp(value)
internal var SharedPreferencesManager.vivoUser: String? get() = getVivoUser(); set(value) = setVivoUser(value)
internal var SharedPreferencesManager.deviceName: String? get() = getDeviceName(); set(value) = setDeviceName(value)
internal var SharedPreferencesManager.deviceId: String? get() = getDeviceId(); set(value) = setDeviceId(value)
internal var SharedPreferencesManager.hardwareId: String? get() = getHardwareId(); set(value) = setHardwareId(value)
internal var SharedPreferencesManager.customDeviceName: String? get() = getCustomDeviceName(); set(value) = setCustomDeviceName(value)
internal var SharedPreferencesManager.vivoPassword: String? get() = getVivoPassword(); set(value) = setVivoPassword(value)
internal var SharedPreferencesManager.rlynxIp: String? get() = getRlynxIp(); set(value) = setRlynxIp(value)
internal var SharedPreferencesManager.wanIp: String? get() = getWanIp(); set(value) = setWanIp(value)
internal var SharedPreferencesManager.wannetMask: String? get() = getWannetMask(); set(value) = setWannetMask(value)
internal var SharedPreferencesManager.useWanIpConnection: Boolean get() = getUseWanIpConnection(); set(value) = setUseWanIpConnection(value)
/**
 * Reads true until something stores false.
 */
internal var SharedPreferencesManager.shouldClearVPNData: Boolean get() = getShouldClearVPNData(); set(value) = setShouldClearVPNData(value)
internal var SharedPreferencesManager.defaultGatewayRestored: Boolean get() = getDefaultGatewayRestored(); set(value) = setDefaultGatewayRestored(value)
internal var SharedPreferencesManager.defaultGateway: String? get() = getDefaultGateway(); set(value) = setDefaultGateway(value)
internal var SharedPreferencesManager.localGateway: String? get() = getLocalGateway(); set(value) = setLocalGateway(value)
internal var SharedPreferencesManager.vpnLynxedServer: String? get() = getVpnLynxedServer(); set(value) = setVpnLynxedServer(value)
internal var SharedPreferencesManager.vpnLocal: String? get() = getVpnLocal(); set(value) = setVpnLocal(value)
internal var SharedPreferencesManager.vpnRemote: String? get() = getVpnRemote(); set(value) = setVpnRemote(value)
internal var SharedPreferencesManager.vpnInstallation: String? get() = getVpnInstallation(); set(value) = setVpnInstallation(value)
internal var SharedPreferencesManager.vpnBlock: String? get() = getVpnBlock(); set(value) = setVpnBlock(value)
internal var SharedPreferencesManager.vpnHomeNumber: String? get() = getVpnHomeNumber(); set(value) = setVpnHomeNumber(value)
internal var SharedPreferencesManager.isPrivateKeySelected: Boolean get() = isPrivateKeySelected(); set(value) = setPrivateKeySelected(value)
internal var SharedPreferencesManager.privateKeyName: String? get() = getPrivateKeyName(); set(value) = setPrivateKeyName(value)
/**
 * Assigning null reads back the KeyChainManager default, not null.
 */
internal var SharedPreferencesManager.vpnCertificateName: String? get() = getVpnCertificateName(); set(value) = setVpnCertificateName(value)
/**
 * Assigning these audio properties also writes the Linphone config and raises the shared flag that
 * updateValues checks.
 */
internal var SharedPreferencesManager.ecoCancellationEnabled: Boolean get() = getEcoCancellationEnabled(); set(value) = setEcoCancellationEnabled(value)
internal var SharedPreferencesManager.ecoCancellationDelay: Int get() = getEcoCancellationDelay(); set(value) = setEcoCancellationDelay(value)
internal var SharedPreferencesManager.ecoCancellationTailLength: Int get() = getEcoCancellationTailLength(); set(value) = setEcoCancellationTailLength(value)
internal var SharedPreferencesManager.noiseGateEnabled: Boolean get() = getNoiseGateEnabled(); set(value) = setNoiseGateEnabled(value)
internal var SharedPreferencesManager.noiseGateValue: Float get() = getNoiseGateValue(); set(value) = setNoiseGateValue(value)
internal var SharedPreferencesManager.incomingCallsChannelExists: Boolean get() = getIncomingCallsChannelExists(); set(value) = setIncomingCallsChannelExists(value)
internal var SharedPreferencesManager.missingCallsChannelExists: Boolean get() = getMissingCallsChannelExists(); set(value) = setMissingCallsChannelExists(value)
/**
 * This property is read-only and builds a new VpnData on each access. Storing one goes through
 * setVpnData.
 */
internal val SharedPreferencesManager.vpnData: VpnData get() = getVpnData()
internal var SharedPreferencesManager.isBusyMode: Boolean get() = isBusyMode(); set(value) = setBusyMode(value)
