package com.heytap.nearx.tangramconfig.model

/**
 * Device and product facts the configs are matched by, set on the Builder. Controllers are reused
 * per product id and equal params.
 */
data class ConfigParams(
    val brand: String = "",
    val osVersion: String = "",
    val odinId: String = "",
    val romVersion: String = "",
    val productId: Int = 0,
    val extInfo: Map<String, String> = emptyMap()
) {
    fun keyOf(productId: String): InstanceKey = InstanceKey(productId, this)
}
