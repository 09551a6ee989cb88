package com.heytap.nearx.okhttp.trace

import com.heytap.common.Logger
import com.heytap.nearx.okhttp.extension.RuleLogic
import com.heytap.nearx.tangramconfig.CloudConfigCtrl

/**
 * One product's trace settings, fed by its SettingUpdate cloud config.
 */
class TraceSettingStore(private val logger: Logger) :
    RuleLogic<TraceSettingEntity>({ it.getServiceById(SettingUpdate::class.java).settingOb }) {

    fun setCloudConfigCtrl(ctrl: CloudConfigCtrl) = subscribe(ctrl, logger)

    /**
     * The traced percentage of the calls to [host]; 0 without a setting or with an unparsable one.
     */
    fun sampleRatio(host: String): Int =
        rules.firstOrNull { it.host == host }?.sampleRatio?.toIntOrNull() ?: 0
}
