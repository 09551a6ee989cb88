/*
 * Keeps one trace setting store per product id for the whole process, built on first request.
 */
package com.heytap.nearx.okhttp

import com.heytap.common.Logger
import com.heytap.nearx.okhttp.trace.TraceSettingStore
import java.util.concurrent.ConcurrentHashMap

/**
 * One trace setting store per product id.
 */
object TraceSettingCache {
    private val stores = ConcurrentHashMap<String, TraceSettingStore>()

    /**
     * computeIfAbsent builds at most one store per id; later callers get it back with their own
     * logger ignored.
     */
    fun get(productId: String, logger: Logger): TraceSettingStore =
        stores.computeIfAbsent(productId) { TraceSettingStore(logger) }
}
