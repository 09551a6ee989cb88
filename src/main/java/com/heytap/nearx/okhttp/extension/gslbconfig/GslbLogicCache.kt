/*
 * Hands out one GslbLogic per productId, held only through weak references, so an unused instance
 * can be collected and the next get for that id then builds a fresh one.
 */
package com.heytap.nearx.okhttp.extension.gslbconfig

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

object GslbLogicCache {
    private val cache by lazy {
        ConcurrentHashMap<String, WeakReference<GslbLogic>>()
    }

    fun get(productId: String): GslbLogic {
        // Empty and whitespace-only ids are rejected before any lookup.
        if (productId.isBlank()) {
            throw IllegalArgumentException("productId can not be blank!")
        }
        val gslbLogicRef = cache[productId]
        var gslbLogic = gslbLogicRef?.get()
        if (gslbLogic == null) {
            gslbLogic = GslbLogic()
            cache[productId] = WeakReference(gslbLogic)
        }
        return gslbLogic

    }
}
