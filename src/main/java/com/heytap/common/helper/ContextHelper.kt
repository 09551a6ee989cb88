package com.heytap.common.helper

import android.content.Context
import com.heytap.common.Logger

/**
 * Keeps the application context for the library's code that has none at hand.
 */
object ContextHelper {
    @Volatile
    var context: Context? = null
        private set

    fun init(context: Context, logger: Logger) {
        this.context = context.applicationContext ?: context
        logger.debug("ContextHelper", "init")
    }
}
