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
        val filters = FilterManager(CloudConfigCtrl.Builder().setProductId("t3filter").build(RuntimeEnvironment.getApplication()))

        assertEquals(listOf("a", "b"), filters.addFilter(listOf("a", "b")))
        assertNull(filters.addFilter(listOf("b", "a")))
        assertNull(filters.addFilter(listOf("a")))
        assertEquals(listOf("c"), filters.addFilter(listOf("b", "c")))
        assertEquals(listOf("c", "d"), filters.addFilter(listOf("b", "c", "d")))

        filters.removeFilter(listOf("a", "b"))
        assertEquals(listOf("a"), filters.addFilter(listOf("a")))
    }
}
