package com.heytap.common.util

import kotlin.random.Random

object ConfigResult {
    /** A random index in [0, bound). */
    fun nextIndex(bound: Int): Int = Random.nextInt(bound)
}
