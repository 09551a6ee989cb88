/*
 * Turns a missing Int into 0 through the shared encode default.
 */
package com.heytap.common.util

object NumberUtils {
    fun orZero(n: Int?): Int = n.encode()
}
