package com.heytap.nearx.tangramconfig.listener

/**
 * Hears the update flow of a config: the result or failure of a load, and the steps of storing it
 * (2 unpacking, 3 checking, 4 ready at a path) or an error in them. Every member defaults to doing
 * nothing.
 */
interface ConfigListener<T> {

    fun onConfigLoaded(result: T) {}

    fun onConfigLoadFailed(t: Throwable) {}

    fun report(step: Int) {}

    fun report(step: Int, path: String) {}

    fun onError(e: Throwable) {}
}
