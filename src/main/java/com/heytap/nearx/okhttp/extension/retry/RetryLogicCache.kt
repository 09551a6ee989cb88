/*
 * Keeps one RetryLogic per product id, held weakly so an instance no longer referenced elsewhere
 * can be collected and later recreated.
 */
package com.heytap.nearx.okhttp.extension.retry

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

object RetryLogicCache {

    private val cache: ConcurrentHashMap<String, WeakReference<RetryLogic>> by lazy {
        ConcurrentHashMap<String, WeakReference<RetryLogic>>()
    }

    fun get(productId: String): RetryLogic {
        if (productId.isBlank()) {
            throw IllegalArgumentException("productId can not be blank!")
        }

        val weak: WeakReference<RetryLogic>? = cache[productId]
        var logic: RetryLogic? = weak?.get()
        // A missing or cleared reference yields a new instance, which has no retry rules until
        // setCloudConfigCtrl is called on it.
        if (null == logic) {
            logic = RetryLogic()
            cache[productId] = WeakReference(logic)
        }
        return logic
    }
}
