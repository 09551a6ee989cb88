package com.heytap.nearx.stats

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.taphttp.statitics.StatisticCallback

/**
 * Stand-in for the maker's statistics library (com.heytap.nearx.stats): gathers an event's
 * parameters and hands each tracked event to the app's StatisticCallback. With no callback the event
 * is logged and dropped.
 */
class StatisticsTracker(
    private val context: Context,
    private val caller: StatisticCallback?,
    private val logger: Logger
) {
    private val params = LinkedHashMap<String, String>()

    companion object {
        private const val TAG = "StatisticsTracker"

        fun create(context: Context, caller: StatisticCallback?, logger: Logger) = StatisticsTracker(context, caller, logger)
    }

    /** Returns whether any parameter was held. */
    fun clearParams(): Boolean = synchronized(params) {
        val held = params.isNotEmpty()
        params.clear()
        held
    }

    fun putParam(key: String, value: String) {
        synchronized(params) { params[key] = value }
    }

    fun track(appCode: Int, categoryId: String, eventId: String) {
        val map = synchronized(params) { HashMap(params) }
        if (caller == null) {
            logger.debug(TAG, "no statistics callback, event $categoryId/$eventId dropped")
            return
        }
        caller.recordCustomEvent(context, appCode, categoryId, eventId, map)
    }
}
