package com.heytap.nearx.okhttp.extension.hubble

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

/**
 * Pushes the stored figures once every [PUSH_INTERVAL] ms: each row goes out as one EVENT_HUBBLE
 * event through the app's StatisticCallback, then the table is cleared. The first check only starts
 * the clock, kept in the preferences [PREFS] so it survives restarts. Without a context or callback
 * the figures stay stored.
 */
class HubbleDaoCheckStrategy(private val dao: HubbleDao) : IDaoCheckStrategy {

    companion object {
        const val PREFS = "hubble_push"
        const val KEY_LAST_PUSH = "last_push_time"
        const val PUSH_INTERVAL = 60 * 60 * 1000L
        const val EVENT_HUBBLE = "hubble"
    }

    override fun checkIfNeedPushData(context: Context?, heyCenter: HeyCenter?, statConfig: HttpStatConfig?, logger: Logger) {
        val caller = statConfig?.getStatisticCaller() ?: return
        if (context == null) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastPush = prefs.getLong(KEY_LAST_PUSH, 0L)
        if (lastPush == 0L) {
            prefs.edit().putLong(KEY_LAST_PUSH, now).apply()
            return
        }
        if (now - lastPush < PUSH_INTERVAL) return
        val list = dao.getAllHubbleList()
        logger.debug(HubbleCache.TAG, "HubbleDaoCheckStrategy: push ${list.size} rows")
        list.forEach {
            caller.recordCustomEvent(context, HttpStatHelper.APP_CODE, HttpStatHelper.CATEGORY_ID, EVENT_HUBBLE, it.toMap())
        }
        dao.dropAllHubbleData()
        prefs.edit().putLong(KEY_LAST_PUSH, now).apply()
    }
}
