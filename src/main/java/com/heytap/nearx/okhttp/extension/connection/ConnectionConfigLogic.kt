/*
 * Feeds the latest keep-alive entries of the "ConnectionsConfig" cloud config into
 * RuleLogic.rules, one logic per product id.
 */
package com.heytap.nearx.okhttp.extension.connection

import com.heytap.common.Logger
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.extension.ProductCache
import com.heytap.nearx.okhttp.extension.RuleLogic
import com.heytap.nearx.tangramconfig.CloudConfigCtrl

/**
 * Keep-alive seconds of the connections to each host, from the "ConnectionsConfig" cloud config.
 */
class ConnectionConfigLogic : RuleLogic<ConnectionEntity>({ it.getServiceById(IConnectionUpdate::class.java).connectionOb }) {
    // Only the first controller subscribes, through RuleLogic.subscribe; config is not read.
    fun setCloudConfigCtrl(ctrl: CloudConfigCtrl, config: HeyConfig, logger: Logger) = subscribe(ctrl, logger)
}

/**
 * Weakly held, so a collected logic is rebuilt empty and must be given a controller again.
 */
object ConnectionLogicCache : ProductCache<ConnectionConfigLogic>(::ConnectionConfigLogic)
