package com.heytap.common.util

/** The null-safe defaults: 0 for a missing number. */
fun Int?.encode(): Int = this ?: 0

/** The null-safe defaults: "" for a missing text. */
fun String?.encode(): String = this ?: ""
