package com.heytap.common.util

import okhttp3.httpdns.IpInfo
import java.util.concurrent.ThreadLocalRandom

/**
 * Weighted random order: an entry is drawn with a chance proportional to its weight among those not
 * drawn yet. Entries of weight 0 or less are never drawn; they follow the drawn ones in their
 * original order. With every weight 0 the order stays as it was.
 */
object WeightRandom {

    /**
     * Reorders [list] in place; the list must be mutable, as DnsResult's is. [weightOf] gets each
     * entry's ip once.
     */
    fun sort(list: List<IpInfo>, weightOf: (String) -> Int) {
        val rest = list.map { it to weightOf(it.ip) }.toMutableList()
        val ordered = ArrayList<IpInfo>(list.size)
        var total = rest.sumOf { (_, weight) -> weight.coerceAtLeast(0).toLong() }
        while (total > 0) {
            var point = ThreadLocalRandom.current().nextLong(total)
            val index = rest.indexOfFirst { (_, weight) ->
                point -= weight.coerceAtLeast(0)
                point < 0
            }
            val (info, weight) = rest.removeAt(index)
            ordered.add(info)
            total -= weight
        }
        rest.mapTo(ordered) { it.first }
        val target = list as MutableList<IpInfo>
        ordered.forEachIndexed { i, info -> target[i] = info }
    }
}
