package com.heytap.common.util

/**
 * Debug mode, from the system property "heytap.okhttp.debug" (true or false).
 */
object DebugHelper {
    fun isDebug(): Boolean = System.getProperty("heytap.okhttp.debug").toBoolean()
}
