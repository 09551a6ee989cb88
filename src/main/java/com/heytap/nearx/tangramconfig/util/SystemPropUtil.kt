package com.heytap.nearx.tangramconfig.util

/** Reads android.os.SystemProperties, which the SDK hides, through reflection. */
object SystemPropUtil {

    /** The property's value, or null when it is unset or can't be read. */
    fun get(key: String): String? = try {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, key) as String?
    } catch (e: Exception) {
        null
    }?.takeIf { it.isNotEmpty() }
}
