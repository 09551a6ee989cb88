package com.heytap.nearx.okhttp.extension

/**
 * The call trace switch and the key of its cloud config (SettingUpdate).
 */
class AppTraceConfig(private val enable: Boolean = false, private val cloudKey: String = "AppTraceConfig") {
    fun isEnabled(): Boolean = enable

    fun cloudKey(): String = cloudKey

    override fun toString(): String = "AppTraceConfig(enable=$enable, cloudKey=$cloudKey)"
}
