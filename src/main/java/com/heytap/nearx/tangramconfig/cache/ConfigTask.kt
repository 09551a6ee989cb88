package com.heytap.nearx.tangramconfig.cache

import com.heytap.nearx.tangramconfig.core.ConfigSource

/**
 * Runs a [ConfigSource] on the calling thread and hands back its result as [Out]; [In] names what the
 * source reads. Exceptions reach the caller.
 */
abstract class ConfigTask<In, Out>(private val source: ConfigSource) {
    @Suppress("UNCHECKED_CAST")
    fun loadResult(): Out = source.load() as Out
}
