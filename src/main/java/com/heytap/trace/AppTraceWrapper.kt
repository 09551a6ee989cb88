package com.heytap.trace

import com.heytap.nearx.okhttp.trace.TraceSettingStore
import kotlin.random.Random

/**
 * Decides which calls are traced, by the sample ratio the store holds for their host.
 */
class AppTraceWrapper(private val store: TraceSettingStore) {
    fun isSampled(host: String): Boolean = Random.nextInt(100) < store.sampleRatio(host)
}
