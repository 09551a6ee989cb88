package com.heytap.common.util

import okhttp3.internal.toCanonicalHost

/**
 * Checks of IP address literals; none of them does a DNS lookup.
 */
object IpUtils {
    private val IPV4 = Regex("""((25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)\.){3}(25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)""")

    fun isIpv4(ip: String): Boolean = IPV4.matches(ip)

    /** An IPv6 literal, compressed forms and an IPv4 tail included (parsed by stock OkHttp). */
    fun isIpv6(ip: String): Boolean = ip.contains(':') && !ip.startsWith("[") && ip.toCanonicalHost() != null

    fun isIp(ip: String): Boolean = isIpv4(ip) || isIpv6(ip)

    /** The 4 bytes of an IPv4 literal. */
    fun ipToBytes(ip: String): ByteArray = ip.split(".").map { it.toInt().toByte() }.toByteArray()
}
