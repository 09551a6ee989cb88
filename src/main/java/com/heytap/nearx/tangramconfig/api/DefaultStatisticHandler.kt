package com.heytap.nearx.tangramconfig.api

import android.content.Context
import com.heytap.common.Logger

/**
 * Used when the Builder is given no StatisticHandler: events are only logged.
 */
class DefaultStatisticHandler(context: Context, private val logger: Logger) : StatisticHandler {

    override fun recordCustomEvent(context: Context, code: Int, categoryId: String, eventId: String, map: Map<String, String>) {
        logger.debug("Statistic", "event $code/$categoryId/$eventId: $map")
    }
}
