package com.heytap.common.util

/** Null-safe values for statistics fields: "" for a missing text, 0 for a missing number (see encode). */
object StringUtils {
    fun safeString(s: String?): String = s.encode()

    fun safeInt(i: Int?): Int = i.encode()
}
