package com.heytap.nearx.okhttp.extension.tlsreuse

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.okhttp.extension.ProductCache
import com.heytap.nearx.okhttp.extension.RuleLogic
import com.heytap.nearx.tangramconfig.CloudConfigCtrl

/**
 * The hosts TLS session reuse is switched on or off for, from the "TlsReuseConfig" cloud config.
 */
class TlsConfigLogic : RuleLogic<TlsConfigEntity>({ it.getServiceById(TlsConfigService::class.java).tlsOb }) {
    fun setCloudConfigCtrl(ctrl: CloudConfigCtrl, context: Context?, logger: Logger) = subscribe(ctrl, logger)
}

object TlsConfigCache : ProductCache<TlsConfigLogic>(::TlsConfigLogic)
