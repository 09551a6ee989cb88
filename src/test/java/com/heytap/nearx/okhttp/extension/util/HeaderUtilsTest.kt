/*
 * Checks that HeaderUtils.handleRequestHeader drops every earlier "prod" entry, keeps other
 * products, and appends "prod:5" once, joined by commas.
 */
package com.heytap.nearx.okhttp.extension.util

import org.junit.Assert.assertEquals
import org.junit.Test

class HeaderUtilsTest {
    @Test
    fun mergeKeepsOtherProductsAndSendsOwnVersionOnce() {
        assertEquals(
            "other:3,prod:5",
            HeaderUtils.handleRequestHeader("prod:5", mutableListOf("other:3, prod:1", "prod:4"))
        )
    }
}
