/*
 * Holds per-host call timeout entries from the "CallTimeoutsConfig" cloud config in
 * RuleLogic.rules, one logic per product id through TimeoutsLogicCache.
 */
package com.heytap.nearx.okhttp.extension.timeouts

import com.heytap.common.Logger
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.extension.ProductCache
import com.heytap.nearx.okhttp.extension.RuleLogic
import com.heytap.nearx.tangramconfig.CloudConfigCtrl

/**
 * Call timeouts per host, from the "CallTimeoutsConfig" cloud config.
 */
class TimeoutsLogic : RuleLogic<TimeoutsEntity>({ it.getServiceById(ITimeoutsUpdate::class.java).timeoutsOb }) {
    // Only the first controller subscribes; config is not read.
    fun setCloudConfigCtrl(ctrl: CloudConfigCtrl, config: HeyConfig, logger: Logger) = subscribe(ctrl, logger)
}

/**
 * A blank product id throws; a collected logic is rebuilt empty.
 */
object TimeoutsLogicCache : ProductCache<TimeoutsLogic>(::TimeoutsLogic)
