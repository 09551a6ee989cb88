/*
 * Subscribes to two weak-network cloud configs and forwards each pushed rule list to the
 * WeakNetDetectManager singleton. setCloudConfigCtrl starts both subscriptions with the same
 * controller and the HeyCenter's logger. From then on, each push runs onRules, which passes on
 * only the first entry, or null for an empty list. WeakNetLogicCache hands out instances built by
 * the WeakNetLogic constructor through ProductCache.
 */
package com.heytap.nearx.okhttp.extension.weaknetdetect.cloudconfig

import com.heytap.common.Logger
import com.heytap.nearx.okhttp.extension.ProductCache
import com.heytap.nearx.okhttp.extension.RuleLogic
import com.heytap.nearx.okhttp.extension.hubble.weaknet.WeakNetDetectManager
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.taphttp.core.HeyCenter

/**
 * Hands the first entry of each weak-network cloud config to WeakNetDetectManager as its thresholds
 * (that judgement stays off without one).
 */
class WeakNetLogic {

    /**
     * The constructor lambda takes the controller and returns this config's observable from its
     * registered service.
     */
    private val appRunning = object : RuleLogic<WeakNetAppRunningEntity>({
        it.getServiceById(WeakNetConfigAppRunningService::class.java).appRunningOb
    }) {
        fun start(ctrl: CloudConfigCtrl, logger: Logger) = subscribe(ctrl, logger)

        override fun onRules(rules: List<WeakNetAppRunningEntity>, logger: Logger) {
            // When getInstance returns null, the safe call drops these rules; an empty list
            // reaches setAppRunningConfig as null.
            WeakNetDetectManager.getInstance(logger)?.setAppRunningConfig(rules.firstOrNull())
        }
    }

    private val appBackRunning = object : RuleLogic<WeakNetAppBackRunningEntity>({
        it.getServiceById(WeakNetConfigAppBackRunningService::class.java).appBackRunningOb
    }) {
        fun start(ctrl: CloudConfigCtrl, logger: Logger) = subscribe(ctrl, logger)

        override fun onRules(rules: List<WeakNetAppBackRunningEntity>, logger: Logger) {
            // Same as the running config: only the first entry is used, and it is null for an
            // empty list.
            WeakNetDetectManager.getInstance(logger)?.setAppBackRunningConfig(rules.firstOrNull())
        }
    }

    fun setCloudConfigCtrl(ctrl: CloudConfigCtrl, heyCenter: HeyCenter) {
        appRunning.start(ctrl, heyCenter.logger)
        appBackRunning.start(ctrl, heyCenter.logger)
    }
}

object WeakNetLogicCache : ProductCache<WeakNetLogic>(::WeakNetLogic)
