package com.heytap.httpdns

/**
 * External DNS switch; either it or HttpDnsConfig turns the HTTP DNS manager on.
 */
class ExtDnsConfig(private val enable: Boolean = false) {
    fun isEnabled(): Boolean = enable

    override fun toString(): String = "ExtDnsConfig(enable=$enable)"
}
