/*
 * Checks that FilterManager hands back only the keys not already in flight, or null when every key
 * is. It also checks that removing keys frees them and that filters never removed expire.
 */
package com.heytap.nearx.tangramconfig.task

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FilterManagerTest {

    @Test
    fun keysInFlightAreNotAskedTwice() {
        val filters = FilterManager(CloudConfigCtrl.Builder().setProductId("filter").build(RuntimeEnvironment.getApplication()))

        assertEquals(listOf("a", "b"), filters.addFilter(listOf("a", "b")))
        // Both keys are already in flight, whatever the order, so null comes back.
        assertNull(filters.addFilter(listOf("b", "a")))
        assertNull(filters.addFilter(listOf("a")))
        // Only keys not in flight come back: b is held, c is new.
        assertEquals(listOf("c"), filters.addFilter(listOf("b", "c")))
        assertEquals(listOf("d"), filters.addFilter(listOf("b", "c", "d")))

        filters.removeFilter(listOf("a", "b"))
        // After removeFilter, a counts as new again.
        assertEquals(listOf("a"), filters.addFilter(listOf("a")))

        // Filters that are never removed time out after 5 s.
        val tasks = FilterManager::class.java.getDeclaredField("tasks").apply { isAccessible = true }.get(filters) as List<*>
        val createdAt = KeyFilter::class.java.getDeclaredField("createdAt").apply { isAccessible = true }
        // Backdating every filter by 5001 ms, one past the 5-second limit, makes them expire, so c
        // and d, held since their adds, come back again.
        tasks.forEach { createdAt.setLong(it, System.currentTimeMillis() - 5001) }
        assertEquals(listOf("c", "d"), filters.addFilter(listOf("c", "d")))
    }
}
