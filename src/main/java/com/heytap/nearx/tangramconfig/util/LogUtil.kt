package com.heytap.nearx.tangramconfig.util

import com.heytap.common.Logger

/**
 * The package's static log: lines go to the Logger of the last controller built (none before that).
 */
object LogUtil {
    @Volatile
    private var logger: Logger? = null

    fun setLogger(logger: Logger) {
        this.logger = logger
    }

    fun debug(tag: String, msg: String) {
        logger?.debug(tag, msg)
    }

    fun log(tag: String, msg: String) {
        logger?.log(tag, msg)
    }

    fun d(tag: String, msg: String, t: Throwable) {
        logger?.debug(tag, msg, t)
    }
}
