package com.heytap.httpdns

/**
 * HTTP DNS switch and the app key it runs under.
 */
class HttpDnsConfig(private val enable: Boolean = false, private val appKey: String = "") {
    fun isEnabled(): Boolean = enable

    fun getAppKey(): String = appKey

    override fun toString(): String = "HttpDnsConfig(enable=$enable, appKey=$appKey)"
}
