package com.heytap.nearx.tangramconfig.api

/**
 * A value that a subscriber gets now and again after each change. source runs once per subscriber.
 */
class Observable<T>(private val source: ((T) -> Unit) -> Unit) {

    fun subscribe(action: (T) -> Unit) {
        source(action)
    }
}
