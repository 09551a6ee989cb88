/*
 * Checks that each strategy name given to AddressSorter.Factory.create yields a sorter that
 * reorders or filters a mixed IPv4/IPv6 list as expected. The default name, an empty name and an
 * unknown name all keep the resolved order as it came in.
 */
package com.heytap.ipswitcher.sort

import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Test

class AddressSorterTest {

    private val v4a = InetAddress.getByName("127.0.0.1")
    private val v6a = InetAddress.getByName("::1")
    private val v4b = InetAddress.getByName("127.0.0.2")
    private val v6b = InetAddress.getByName("::2")

    @Test
    fun eachStrategyOrdersAndFilters() {
        val resolved = listOf(v4a, v6a, v4b, v6b)
        val expected = mapOf(
            "default" to resolved,
            "" to resolved,
            "no_such_strategy" to resolved,
            "ipv4_first" to listOf(v4a, v4b, v6a, v6b),
            "ipv6_first" to listOf(v6a, v6b, v4a, v4b),
            "ipv4_only" to listOf(v4a, v4b),
            "ipv6_only" to listOf(v6a, v6b)
        )
        expected.forEach { (strategy, addresses) ->
            assertEquals(strategy, addresses, AddressSorter.Factory.create(strategy).sort(resolved))
        }
        // A filtering strategy returns an empty list when no address of its family is present.
        // Here the only input is IPv4 under ipv6_only.
        assertEquals(emptyList<InetAddress>(), AddressSorter.Factory.create("ipv6_only").sort(listOf(v4a)))
    }
}
