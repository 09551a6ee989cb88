/*
 * Receives custom statistic events; DefaultStatisticHandler only logs them.
 */
package com.heytap.nearx.tangramconfig.api

import android.content.Context

interface StatisticHandler {
    fun recordCustomEvent(context: Context, code: Int, categoryId: String, eventId: String, map: Map<String, String>)
}
