package com.heytap.nearx.okhttp.extension.gslbconfig

import com.heytap.nearx.okhttp.extension.RuleLogic
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.tangramconfig.CloudConfigCtrl

/**
 * The GSLB value per URL, from the "GSLB" cloud config.
 */
class GslbLogic : RuleLogic<GslbEntity>({ it.getServiceById(GslbUpdate::class.java).gslbOb }) {
    fun setCloudConfigCtrl(ctrl: CloudConfigCtrl, heyCenter: HeyCenter) = subscribe(ctrl, heyCenter.logger)
}
