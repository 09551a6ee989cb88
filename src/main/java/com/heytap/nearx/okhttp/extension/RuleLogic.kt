package com.heytap.nearx.okhttp.extension

import com.heytap.common.Logger
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.api.Observable
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds the latest rules of one cloud config, read through [observe] from the first controller it
 * is given; later controllers are ignored, as in RetryLogic.
 */
open class RuleLogic<T>(private val observe: (CloudConfigCtrl) -> Observable<List<T>>) {

    @Volatile
    var rules: List<T> = emptyList()
        private set

    private var hasInit = false

    protected fun subscribe(ctrl: CloudConfigCtrl, logger: Logger) {
        synchronized(this) {
            if (hasInit) {
                return
            }
            hasInit = true
        }
        observe(ctrl).subscribe {
            logger.debug(javaClass.simpleName, "rules updated: $it")
            rules = it
            onRules(it, logger)
        }
    }

    /** Called with each new list, once [rules] holds it. */
    protected open fun onRules(rules: List<T>, logger: Logger) {}
}

/**
 * One logic per product id, held weakly as in RetryLogicCache; a blank product id throws.
 */
open class ProductCache<T : Any>(private val create: () -> T) {
    private val cache = ConcurrentHashMap<String, WeakReference<T>>()

    fun get(productId: String): T {
        require(productId.isNotBlank()) { "productId can not be blank!" }
        return cache[productId]?.get() ?: create().also { cache[productId] = WeakReference(it) }
    }
}
