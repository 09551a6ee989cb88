/*
 * Checks how HubbleCache files connect and call times into its time buckets and min/max fields,
 * and how it throttles flushing after DNS and connect failures. Both tests work on the shared
 * static cache. Each test uses its own host so the two keys do not collide. The throttle test
 * resets the private lastUpdateTime field by reflection.
 */
package com.heytap.nearx.okhttp.extension.hubble

import com.heytap.common.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HubbleCacheTest {

    private val logger = Logger()

    /**
     * Builds a cache key for the host and creates its entity, so `getCache()[key]` is non-null
     * right after this call.
     */
    private fun key(host: String) = HubbleCache.getKeyAndCacheEntity("WIFI", "", "GET", "127.0.0.2", host)

    @Test
    fun countsTimesInCumulativeBuckets() {
        val key = key("buckets.example.com")
        val entity = HubbleCache.getCache()[key]!!
        listOf(250L, 2000L, 3500L).forEach { HubbleCache.onConnectSuc(key, it, logger) }
        // A call success flushes the cache, so one call time is enough here.
        HubbleCache.onCallSuc(key, 800, logger)

        // Each time counts in every bucket whose limit it fits under: 250 counts in all four, 2000
        // only in the 3 s bucket and 3500 in none, giving 1, 1, 1, 2.
        assertEquals(listOf(1, 1, 1, 2), entity.run { listOf(connect_300ms_cnt, connect_500ms_cnt, connect_1s_cnt, connect_3s_cnt) })
        assertEquals(listOf(3500L, 250L), listOf(entity.connect_max_tm, entity.connect_min_tm))
        // The single 800 ms call fits only the 1 s and 3 s buckets.
        assertEquals(listOf(0, 0, 1, 1), entity.run { listOf(call_300ms_cnt, call_500ms_cnt, call_1s_cnt, call_3s_cnt) })
    }

    @Test
    fun flushesDnsAndConnectFailuresAtMostEvery30Seconds() {
        // lastUpdateTime is a private static field, so it is read and written by reflection with a
        // null receiver.
        val lastUpdate = HubbleCache::class.java.getDeclaredField("lastUpdateTime").apply { isAccessible = true }
        // Zero makes the next failure start a fresh throttle window instead of flushing at once.
        lastUpdate.setLong(null, 0L)
        val key = key("throttle.example.com")

        HubbleCache.onConnectFail(key, logger) // starts the clock
        HubbleCache.onDnsFail(key, logger)
        assertEquals(listOf(1, 1), HubbleCache.getCache()[key]!!.run { listOf(connect_fail_cnt, dns_fail_cnt) })

        // Moving the last update just over 30 s into the past makes the next failure flush, which
        // removes the key from the cache.
        lastUpdate.setLong(null, System.currentTimeMillis() - 30_001)
        HubbleCache.onConnectFail(key, logger)
        assertFalse(HubbleCache.getCache().containsKey(key))
    }
}
