package com.heytap.common.bean

/**
 * Where a route's IP came from, as the dnsType of a route or IpInfo gives it: the system resolver
 * (LOCAL, also a missing value) or HTTP DNS (HttpDnsManager's records).
 */
enum class RouteType(val value: Int) {
    LOCAL(0), HTTP_DNS(1);

    companion object {
        /** Unknown values count as LOCAL. */
        fun fromValue(value: Int): RouteType = values().firstOrNull { it.value == value } ?: LOCAL
    }
}
