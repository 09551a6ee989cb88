package com.heytap.ipswitcher.sort

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

/**
 * Orders and filters a host's addresses by an IP strategy. The first address of the result is the
 * one to try first.
 */
interface AddressSorter {

    /**
     * @return the addresses to use, in order; empty when the strategy keeps none of them
     */
    fun sort(addresses: List<InetAddress>): List<InetAddress>?

    /**
     * The strategy names, as the cloud config gives them per host. Any other name, and the empty
     * one, gets [DEFAULT].
     */
    companion object Factory {
        /** Keeps the addresses in the order resolution gave them. */
        const val DEFAULT = "default"
        /** IPv4 addresses first, then IPv6. */
        const val IPV4_FIRST = "ipv4_first"
        /** IPv6 addresses first, then IPv4. */
        const val IPV6_FIRST = "ipv6_first"
        /** IPv4 addresses only. */
        const val IPV4_ONLY = "ipv4_only"
        /** IPv6 addresses only. */
        const val IPV6_ONLY = "ipv6_only"

        fun create(strategy: String): AddressSorter = when (strategy) {
            IPV4_FIRST -> ByFamily { v4, v6 -> v4 + v6 }
            IPV6_FIRST -> ByFamily { v4, v6 -> v6 + v4 }
            IPV4_ONLY -> ByFamily { v4, _ -> v4 }
            IPV6_ONLY -> ByFamily { _, v6 -> v6 }
            else -> object : AddressSorter {
                override fun sort(addresses: List<InetAddress>) = addresses.toList()
            }
        }
    }

    /** [order] gets the IPv4 and the IPv6 addresses, each in their given order. */
    private class ByFamily(
        private val order: (List<InetAddress>, List<InetAddress>) -> List<InetAddress>
    ) : AddressSorter {
        override fun sort(addresses: List<InetAddress>) = order(
            addresses.filterIsInstance<Inet4Address>(),
            addresses.filterIsInstance<Inet6Address>()
        )
    }
}
