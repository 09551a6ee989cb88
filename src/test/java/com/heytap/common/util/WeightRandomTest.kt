/*
 * Checks WeightRandom.sort over fifty runs. Entries with a positive weight come first in any
 * order, those with zero or negative weight stay at the end in their input order, and a list whose
 * weights are all zero is left as it was.
 */
package com.heytap.common.util

import okhttp3.httpdns.IpInfo
import org.junit.Assert.assertEquals
import org.junit.Test

class WeightRandomTest {

    private fun records(vararg ips: String) = ips.map { IpInfo(host = "h", ip = it) }.toMutableList()

    @Test
    fun keepsEveryEntryAndPutsWeightlessOnesLast() {
        val weights = mapOf("a" to 5, "b" to 0, "c" to 1, "d" to 100, "e" to -3)
        repeat(50) {
            val list = records("a", "b", "c", "d", "e")
            WeightRandom.sort(list) { weights.getValue(it) }
            val order = list.map { it.ip }
            // Only the set is compared, since the order among positive weights may change between
            // runs.
            assertEquals(setOf("a", "c", "d"), order.take(3).toSet())
            assertEquals(listOf("b", "e"), order.drop(3))
        }
        // all weights 0, as before the switcher is initialized: the order stays
        val list = records("x", "y", "z")
        WeightRandom.sort(list) { 0 }
        assertEquals(listOf("x", "y", "z"), list.map { it.ip })
    }
}
