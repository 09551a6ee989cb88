package com.heytap.nearx.taphttp.statitics

import android.content.Context

/**
 * The app's statistics sink: gets each custom event the network library records.
 */
interface StatisticCallback {

    fun recordCustomEvent(
        context: Context,
        appCode: Int,
        categoryId: String,
        eventId: String,
        map: Map<String, String>
    )
}
