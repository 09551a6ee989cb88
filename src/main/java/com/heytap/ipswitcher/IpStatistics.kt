/*
 * Holds the settings for reporting IP-switching events. report only writes the event name and its
 * key/value pairs to the logger as one debug line. It does nothing when no logger was given.
 */
package com.heytap.ipswitcher

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import java.util.concurrent.Executor
import java.util.concurrent.Executors

internal class IpStatistics constructor(
    val context: Context,
    private val appCode: Int = HttpStatHelper.APP_CODE,
    private val callback: StatisticCallback? = null,
    private val logger: Logger? = null,
    private val executor: Executor = Executors.newSingleThreadExecutor()
) {

    private val appName by lazy {
        context.packageName
    }

    /**
     * Read on first access from the package manager; any throwable, such as a missing package,
     * gives 0.
     */
    private val versionCode by lazy {
        try {
            val packageManager = context.packageManager
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionCode?:0
        }catch (e:Throwable){
            0
        }
    }

    /**
     * keyValue is turned into a list only for the log text, so pairs appear in the order they were
     * passed.
     */
    fun report(event: String, vararg keyValue: Pair<String, String>) {
        if (logger != null) {
            logger.debug("IPv6 StatHandler", "event $event,value ${keyValue.toList()}")
        }
    }

}
