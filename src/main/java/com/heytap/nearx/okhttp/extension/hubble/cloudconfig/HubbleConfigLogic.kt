package com.heytap.nearx.okhttp.extension.hubble.cloudconfig

import com.heytap.common.Logger
import com.heytap.nearx.okhttp.extension.ProductCache
import com.heytap.nearx.okhttp.extension.RuleLogic
import com.heytap.nearx.okhttp.extension.hubble.HubbleDao
import com.heytap.nearx.okhttp.extension.hubble.weaknet.WeakNetDetectManager
import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

/**
 * Opens the hubble store for a centre with statistics on, and turns the hubble switch on or off as
 * the first entry of the "HubbleConfig" cloud config says (off without one).
 */
class HubbleConfigLogic : RuleLogic<HubbleConfigEntity>({ it.getServiceById(HubbleConfigService::class.java).hubbleOb }) {

    fun setCloudConfigCtrl(ctrl: CloudConfigCtrl, heyCenter: HeyCenter) {
        heyCenter.getComponent(HttpStatHelper::class.java)?.let {
            HubbleDao.getDataBase(heyCenter.logger)?.initContext(heyCenter.context, heyCenter, it.statConfig)
        }
        subscribe(ctrl, heyCenter.logger)
    }

    override fun onRules(rules: List<HubbleConfigEntity>, logger: Logger) {
        WeakNetDetectManager.getInstance(logger)?.setHubbleOpen(rules.firstOrNull()?.enable == true)
    }
}

object HubbleLogicCache : ProductCache<HubbleConfigLogic>(::HubbleConfigLogic)
