package com.heytap.nearx.okhttp.extension

/**
 * The IPv6 switcher's switch and the key of its cloud config (IpSwitcherConfig).
 */
class IPv6Config(private val useIpv6Switcher: Boolean = false, private val ipv6ConfigCode: String = "IPv6Config") {
    fun getUseIpv6Switcher(): Boolean = useIpv6Switcher

    fun getIpv6ConfigCode(): String = ipv6ConfigCode

    override fun toString(): String = "IPv6Config(useIpv6Switcher=$useIpv6Switcher, ipv6ConfigCode=$ipv6ConfigCode)"
}
