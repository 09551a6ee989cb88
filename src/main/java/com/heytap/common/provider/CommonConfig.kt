package com.heytap.common.provider

import android.content.Context
import com.heytap.common.Logger

/**
 * Names of the files the library keeps for an app id: its preferences and its database.
 */
class CommonConfig(private val context: Context, logger: Logger, private val appId: String) {
    fun spName(): String = "${context.packageName}_okhttp_$appId"

    fun dbName(): String = "net_okhttp_v3"
}
