package com.heytap.nearx.tangramconfig.model

/**
 * What the config server matches configs by. Its text (toString) names the storage directory, so
 * countryCode, set later, stays out of it.
 */
data class MatchConditions(
    val appPkg: String,
    val phoneOsVersion: String,
    val appVersionName: String,
    val maxRetryCount: Int,
    val odinId: String,
    val phoneRomVersion: String,
    val phoneBrandModel: String,
    val serialNo: String,
    val productId: Int,
    val extInfo: MutableMap<String, String>,
    val hyper: String,
    val ctsChannel: String,
    val customizedChannel: String
) {
    @Volatile
    var countryCode: String = ""

    /** The device and app conditions, by name. */
    fun primaryConditions(): Map<String, String> = mapOf(
        "appPkg" to appPkg,
        "phoneOsVersion" to phoneOsVersion,
        "appVersionName" to appVersionName,
        "odinId" to odinId,
        "phoneRomVersion" to phoneRomVersion,
        "phoneBrandModel" to phoneBrandModel,
        "serialNo" to serialNo,
        "productId" to productId.toString(),
        "hyper" to hyper,
        "ctsChannel" to ctsChannel,
        "customizedChannel" to customizedChannel,
        "countryCode" to countryCode
    )

    /** The product's own conditions (the params' extInfo). */
    fun customConditions(): Map<String, String> = extInfo
}
