package com.heytap.httpdns.c

/**
 * Timeouts in milliseconds of the requests that the centre sends for its own services.
 */
class DnsTimeConfig(
    private val connectTimeout: Long = 3000L,
    private val readTimeout: Long = 3000L,
    private val writeTimeout: Long = 3000L
) {
    fun connectTimeout(): Long = connectTimeout

    fun readTimeout(): Long = readTimeout

    fun writeTimeout(): Long = writeTimeout
}
