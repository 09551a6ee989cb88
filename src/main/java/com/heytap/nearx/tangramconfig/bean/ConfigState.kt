package com.heytap.nearx.tangramconfig.bean

/** The states of a [ConfigTrace]. */
object ConfigState {
    /** Nothing known about the config yet. */
    const val INIT = 0

    /** The config is served from local storage (a config file or a stored version). */
    const val CACHED = 1

    /** The config was updated from the config server. */
    const val FETCHED = 2

    /** The last update of the config failed. */
    const val FAILED = -1

    fun isFetched(state: Int): Boolean = state == FETCHED

    fun isCached(state: Int): Boolean = state == CACHED
}
